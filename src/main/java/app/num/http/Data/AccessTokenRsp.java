/*
 * Holds one access-token response as plain mutable fields with no parsing or checks: an access
 * token, a refresh token, an expiry kept as a string, an error code and a message.
 */
package app.num.http.Data;

public class AccessTokenRsp {

    String accessToken;
    String tokenForRefresh;
    String expires_in;
    int errCode;
    String msg;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenForRefresh() {
        return tokenForRefresh;
    }

    public void setTokenForRefresh(String tokenForRefresh) {
        this.tokenForRefresh = tokenForRefresh;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(String expires_in) {
        this.expires_in = expires_in;
    }

    public int getErrCode() {
        return errCode;
    }

    /**
     * This setter writes errCode, the value getErrCode returns; no setter is named setErrCode.
     */
    public void setCode(int code) {
        this.errCode = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
