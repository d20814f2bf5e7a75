/* aes_jni: Device.Encode/Decode of router secrets. AES-128-ECB (OpenSSL libcrypto), key = the 16 bytes that the
 * PrivateKey's 32 hex digits spell, text zero-padded (or cut) to 64 bytes, 128 upper-case hex digits; decoding takes
 * either case and drops the trailing zero bytes. A key or input that is not such hex gives "". */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>

static int unhex(const char *s, unsigned char *out, size_t n)
{
	size_t i;

	if (strlen(s) != 2 * n)
		return 0;
	for (i = 0; i < 2 * n; i++) {
		int c = s[i], l = c | 0x20, v = c >= '0' && c <= '9' ? c - '0' : l >= 'a' && l <= 'f' ? l - 'a' + 10 : -1;

		if (v < 0)
			return 0;
		out[i / 2] = i % 2 ? out[i / 2] | v : v << 4;
	}
	return 1;
}

static jstring aes128(JNIEnv *env, jstring jkey, jstring jinput, int enc)
{
	unsigned char key[16], in[64] = { 0 }, out[65] = { 0 };
	char res[129] = "";
	const char *k, *s;
	int n = 0, ok, i;
	EVP_CIPHER_CTX *ctx;

	if (jkey == NULL || jinput == NULL)
		return (*env)->NewStringUTF(env, res);
	k = (*env)->GetStringUTFChars(env, jkey, NULL);
	s = (*env)->GetStringUTFChars(env, jinput, NULL);
	if (enc)
		memcpy(in, s, strlen(s) < 64 ? strlen(s) : 64);
	ok = unhex(k, key, 16) && (enc || unhex(s, in, 64));
	(*env)->ReleaseStringUTFChars(env, jkey, k);
	(*env)->ReleaseStringUTFChars(env, jinput, s);
	if (ok) {
		ctx = EVP_CIPHER_CTX_new();
		ok = EVP_CipherInit_ex(ctx, EVP_aes_128_ecb(), NULL, key, NULL, enc) && EVP_CIPHER_CTX_set_padding(ctx, 0)
			&& EVP_CipherUpdate(ctx, out, &n, in, 64) && n == 64;
		EVP_CIPHER_CTX_free(ctx);
	}
	if (ok && enc)
		for (i = 0; i < 64; i++)
			sprintf(res + 2 * i, "%02X", out[i]);
	return (*env)->NewStringUTF(env, ok && !enc ? (char *)out : res);
}

JNIEXPORT jstring JNICALL Java_com_drarano_router_hnap_data_Device_Decode(JNIEnv *env, jclass cls, jstring key, jstring input)
{
	return aes128(env, key, input, 0);
}

JNIEXPORT jstring JNICALL Java_com_drarano_router_hnap_data_Device_Encode(JNIEnv *env, jclass cls, jstring key, jstring input)
{
	return aes128(env, key, input, 1);
}
