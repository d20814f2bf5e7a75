/*
 * Runs the two FOTA requests off the main thread. Each public method starts a new thread, builds a
 * JSON body and sends it through post. It then hands the result or the caught exception to answer,
 * which reposts it to the main-looper handler. The only thing calls share is the server URL, read
 * once at construction, so two calls in a row run at the same time and may answer in either order.
 * The accessToken that getAccessToken delivers is what setNotification takes as its first
 * argument.
 */
package app.num.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.drarano.QRSmobile.R;
import com.drarano.Utils.LogUtils;

import app.num.http.Data.AccessTokenRsp;
import app.num.http.Data.Model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Talks JSON over HTTP to the FOTA service (string resource fota_server_url): POST api/token {androidId} answers
 * {accessToken, errCode, msg}; POST api/notification with "Authorization: Bearer
 * <accessToken>" and {token, macList, modelList [{series, model, hwver, variant}], autoUpgrade, push, language}
 * answers its HTTP status. The work runs on a thread of its own, the listener is called on the main thread.
 */
public class GetRequest {
    /**
     * For each request exactly one of these is called, once, and always on the main thread.
     */
    public interface RespListener {
        void onResponseData(Object response);
        void onFail(ErrorData error);
    }

    /**
     * errorMsg holds the exception's toString, e.g. "java.io.IOException: HTTP 401" for a refused
     * token request.
     */
    public static class ErrorData {
        public String errorMsg;
    }

    private final String serverUrl;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GetRequest(Context context) {
        // Paths such as "api/token" are appended with no separator, so the resource value must end
        // with a slash.
        serverUrl = context.getString(R.string.fota_server_url);
    }

    public void getAccessToken(final String androidId, final RespListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = post("api/token", null, new JSONObject().put("androidId", androidId));
                    // Any status but 200 becomes an exception, so the listener gets onFail rather
                    // than a half-read response.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + conn.getResponseCode());
                    }
                    // The \A delimiter makes the whole body one token; an empty body throws
                    // NoSuchElementException, which also ends in onFail.
                    JSONObject json = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next());
                    AccessTokenRsp rsp = new AccessTokenRsp();
                    // accessToken is required, and its absence throws JSONException; errCode and
                    // msg fall back to 0 and "" when missing.
                    rsp.setAccessToken(json.getString("accessToken"));
                    rsp.setCode(json.optInt("errCode"));
                    rsp.setMsg(json.optString("msg"));
                    answer(listener, rsp, null);
                } catch (Exception e) {
                    answer(listener, null, e);
                }
            }
        }).start();
    }

    public void setNotification(final String accessToken, final String token, final ArrayList<String> macList, final ArrayList<Model> modelList, final boolean autoUpgrade, final boolean push, final String language, final RespListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray models = new JSONArray();
                    // A null modelList throws NullPointerException here and ends in onFail; an
                    // empty list sends an empty modelList array.
                    for (Model model : modelList) {
                        models.put(new JSONObject().put("series", model.getSeries()).put("model", model.getModel())
                                .put("hwver", model.getHwver()).put("variant", model.getVariant()));
                    }
                    JSONObject body = new JSONObject().put("token", token).put("macList", new JSONArray(macList))
                            .put("modelList", models).put("autoUpgrade", autoUpgrade).put("push", push).put("language", language);
                    // The status code, boxed as an Integer, goes to onResponseData whatever its
                    // value; only exceptions reach onFail.
                    answer(listener, post("api/notification", accessToken, body).getResponseCode(), null);
                } catch (Exception e) {
                    answer(listener, null, e);
                }
            }
        }).start();
    }

    private HttpURLConnection post(String path, String accessToken, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        // setDoOutput alone makes HttpURLConnection send a POST. Writing the body opens the
        // connection, so the caller's getResponseCode reads the reply to this request.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        if (accessToken != null) {
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
        OutputStream out = conn.getOutputStream();
        out.write(body.toString().getBytes("UTF-8"));
        out.close();
        return conn;
    }

    private void answer(final RespListener listener, final Object response, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (e == null) {
                    listener.onResponseData(response);
                } else {
                    LogUtils.printStackTrace(e);
                    ErrorData error = new ErrorData();
                    error.errorMsg = e.toString();
                    listener.onFail(error);
                }
            }
        });
    }
}
