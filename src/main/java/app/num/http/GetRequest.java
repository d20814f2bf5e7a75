package app.num.http;

import android.content.Context;

import app.num.http.Data.Model;

import java.util.ArrayList;

public class GetRequest {
    public interface RespListener {
        void onResponseData(Object response);
        void onFail(ErrorData error);
    }

    public static class ErrorData {
        public String errorMsg;
    }

    public GetRequest(Context context) { throw new UnsupportedOperationException("not written yet"); }
    public void getAccessToken(String androidId, RespListener listener) { throw new UnsupportedOperationException("not written yet"); }
    public void setNotification(String accessToken, String token, ArrayList<String> macList, ArrayList<Model> modelList, boolean autoUpgrade, boolean push, String language, RespListener listener) { throw new UnsupportedOperationException("not written yet"); }
}
