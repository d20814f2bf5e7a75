package com.drarano.methods;

import com.drarano.Utils.GlobalVariableSave;

import java.io.IOException;

public class LoginAuthetication {
    /**
     * HNAP Login request: keeps the router's Challenge, Cookie and PublicKey
     */
    public static void loginRequest(String ip, String user) throws IOException {
        // Step one of two, sent with an empty password: loginRequest must run before login so the
        // router's Challenge, Cookie and PublicKey are already saved.
        String response = HNAPMethods.call(ip, "Login", "<Action>request</Action><Username>" + user
                + "</Username><LoginPassword></LoginPassword><Captcha></Captcha>");
        GlobalVariableSave.setChallenge(HNAPMethods.value(response, "Challenge"));
        GlobalVariableSave.setCookie(HNAPMethods.value(response, "Cookie"));
        GlobalVariableSave.setPublicKey(HNAPMethods.value(response, "PublicKey"));
    }

    /**
     * HNAP Login with the hashed password: returns the router's LoginResult, success or failed
     */
    public static String login(String ip, String user, String loginPassword) throws IOException {
        // Only the LoginResult element of the answer is returned; everything else the router sends
        // is dropped.
        return HNAPMethods.value(HNAPMethods.call(ip, "Login", "<Action>login</Action><Username>" + user
                + "</Username><LoginPassword>" + loginPassword + "</LoginPassword><Captcha></Captcha>"), "LoginResult");
    }
}
