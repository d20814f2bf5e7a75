// Stands in for the FOTA cloud service that the app registers the phone with after a save (app.num.http.GetRequest):
// POST /api/token {androidId} issues an access token for that phone; POST /api/notification with
// "Authorization: Bearer <access token>" keeps the phone's subscription (token, macList, modelList, autoUpgrade, push,
// language) and prints it; an unknown access token is refused with 401.
// Run: java cloud.FotaCloud [--port N]   (18091 by default, the app's fota_server_url)
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FotaCloud {
    public final Map<String, String> phones = new ConcurrentHashMap<>();              // access token -> phone (android id)
    public final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();  // phone -> its subscription
    private final HttpServer server;

    public FotaCloud(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/token", this::handle);
        server.createContext("/api/notification", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "";
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (exchange.getRequestURI().getPath().equals("/api/token")) {
                String accessToken = UUID.randomUUID().toString();
                phones.put(accessToken, body.getString("androidId"));
                System.out.println("access token for phone " + body.getString("androidId") + ": " + accessToken);
                answer = new JSONObject().put("accessToken", accessToken).put("errCode", 0).put("msg", "OK").toString();
            } else {
                String phone = phones.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""));
                if (phone == null) {
                    status = 401;
                } else {
                    subscriptions.put(phone, body);
                    System.out.println("subscription of phone " + phone + ": " + body);
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 18091;
        new FotaCloud(port);
        System.out.println("FOTA cloud on 127.0.0.1:" + port);
    }
}
