package com.drarano.methods;

import java.io.IOException;

public class LoginAuthetication {
    public static void loginRequest(String ip, String user) throws IOException { throw new UnsupportedOperationException("not written yet"); }
    public static String login(String ip, String user, String loginPassword) throws IOException { throw new UnsupportedOperationException("not written yet"); }
}
