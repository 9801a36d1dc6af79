// Stand-in for the auth server, a sign-in service that can't be had here. It listens on localhost at the
// port of SINAAUTH_HTTP_URL, decrypts each request's appInfo with SINAAUTH_SECRET_KEY and SINAAUTH_SECRET_IV,
// and answers AES-encrypted JSON computed from it. Devices are approved through /approve, as Pocket does.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AuthServer {

    /** deviceId -> the user info approved for it */
    private static final Map<String, String> approved = new ConcurrentHashMap<>();
    private static HttpServer server;
    /** The last login or logout request, decrypted. */
    public static volatile JSONObject lastRequest;

    /** Starts the server; a second call finds it running. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI login = URI.create(System.getenv("SINAAUTH_HTTP_URL"));
        server = HttpServer.create(new InetSocketAddress("localhost", login.getPort()), 0);
        server.createContext(login.getPath(), exchange -> answer(exchange, false));
        server.createContext(URI.create(System.getenv("SINAAUTH_LOGOUT_URL")).getPath(), exchange -> answer(exchange, true));
        server.createContext("/approve", exchange -> {
            String deviceId = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("device=".length()), StandardCharsets.UTF_8);
            approved.put(deviceId, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, "approved");
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, boolean logout) throws IOException {
        String appInfo = "";
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("appInfo=")) {
                appInfo = URLDecoder.decode(field.substring("appInfo=".length()), StandardCharsets.UTF_8);
            }
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("code", appInfo.isEmpty() ? "500" : logout ? logout(appInfo) : login(appInfo, reply));
            send(exchange, encrypt(reply.toString()));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String login(String appInfo, JSONObject reply) throws JSONException {
        JSONObject request = decryptRequest(appInfo);
        if (request == null) {
            return "501";
        }
        String deviceId = request.optString("deviceId");
        if ("reset".equals(request.optString("action"))) {
            approved.remove(deviceId);
        }
        String userInfo = approved.get(deviceId);
        if (userInfo != null) {
            reply.put("data", userInfo);
            return "200";
        }
        String approval = "http://localhost:" + server.getAddress().getPort() + "/approve?device="
                + URLEncoder.encode(deviceId, StandardCharsets.UTF_8);
        reply.put("url", Base64.getEncoder().encodeToString(approval.getBytes(StandardCharsets.UTF_8)));
        return "201";
    }

    private static String logout(String appInfo) {
        JSONObject request = decryptRequest(appInfo);
        if (request == null) {
            return "501";
        }
        return approved.remove(request.optString("deviceId")) != null ? "200" : "204";
    }

    private static JSONObject decryptRequest(String appInfo) {
        try {
            return lastRequest = new JSONObject(decrypt(appInfo));
        } catch (JSONException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static String encrypt(String text) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(System.getenv("SINAAUTH_SECRET_KEY").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(System.getenv("SINAAUTH_SECRET_IV").getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
