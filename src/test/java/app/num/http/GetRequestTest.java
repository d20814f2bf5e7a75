/*
 * Tests GetRequest against a FotaCloud server on port 18091 that runs inside the test: one test
 * gets an access token and subscribes with it, the other subscribes with a token the cloud never
 * issued and then asks for a token once the cloud has stopped. Every request reports to the single
 * listener, which stores its argument in answer. await drives the main looper until that field is
 * set and then clears it, so each request must be awaited before the next one is made.
 */
package app.num.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.num.http.Data.AccessTokenRsp;
import app.num.http.Data.Model;
import cloud.FotaCloud;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GetRequestTest {
    /**
     * A new cloud is started before each test and stopped after it, so a test sees only its own
     * phones and subscriptions.
     */
    private FotaCloud cloud;
    private final GetRequest request = new GetRequest(RuntimeEnvironment.getApplication());
    private Object answer;

    private final GetRequest.RespListener listener = new GetRequest.RespListener() {
        public void onResponseData(Object response) { answer = response; }
        public void onFail(GetRequest.ErrorData error) { answer = error; }
    };

    @Before
    public void startCloud() throws Exception { cloud = new FotaCloud(18091); }

    @After
    public void stopCloud() { cloud.stop(); }

    // the answer comes on the main thread, as the app's listeners expect
    private Object await() throws InterruptedException {
        // Runs up to 500 rounds of 10 ms, about 5 s; on time-out await returns null, and the
        // caller's cast or assertion fails.
        for (int i = 0; i < 500 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object got = answer;
        // Cleared so the next await cannot return this earlier answer.
        answer = null;
        return got;
    }

    private void subscribe(String accessToken) {
        Model model = new Model();
        model.setSeries("DIR");
        model.setModel("DIR-842");
        model.setHwver("Cx");
        model.setVariant("EU");
        request.setNotification(accessToken, "", new ArrayList<>(Arrays.asList("00:11:22:33:44:55")),
                new ArrayList<>(Arrays.asList(model)), true, true, "en_us", listener);
    }

    @Test
    public void registersThePhoneWithATokenFromTheCloud() throws Exception {
        request.getAccessToken("phone-1", listener);
        AccessTokenRsp token = (AccessTokenRsp) await();
        assertEquals("phone-1", cloud.phones.get(token.getAccessToken()));

        subscribe(token.getAccessToken());
        // A subscription is reported as the HTTP status boxed as an Integer, so it equals 200.
        assertEquals(200, await());
        JSONObject kept = cloud.subscriptions.get("phone-1");
        assertEquals("00:11:22:33:44:55", kept.getJSONArray("macList").getString(0));
        assertEquals("DIR-842", kept.getJSONArray("modelList").getJSONObject(0).getString("model"));
        assertEquals("en_us", kept.getString("language"));
    }

    @Test
    public void anUnknownTokenOrNoCloudIsRefused() throws Exception {
        subscribe("not-issued");
        assertEquals(401, await());
        assertTrue(cloud.subscriptions.isEmpty());

        // With no server listening, the token request goes to onFail, and its ErrorData carries a
        // message.
        cloud.stop();
        request.getAccessToken("phone-1", listener);
        assertNotNull(((GetRequest.ErrorData) await()).errorMsg);
    }
}
