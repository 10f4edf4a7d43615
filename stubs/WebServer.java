/*
 * Stand-in for the manager web service (manager.brirafen.com), served over HTTPS on port 443 of
 * this machine (stubs/hosts points the name here). GET /prod-api/system/tunnel/listByToken answers
 * the token's tunnels from stubs/manager.json; an unknown token gets 401. It also stands in for the
 * update service (updates.example): POST /prod-api/system/upgradeconfig/checkVersion answers the
 * asking app_id's packages from stubs/updates.json (read on each request), each with pkgHash, the
 * SHA-256 of its file in stubs/ unless the entry gives one, and pkgUrl under /packages/, which serves
 * that file. The certificate in stubs/web.p12 is made the JVM's default trust for HttpsURLConnection.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebServer {
    public final HttpsServer server;

    public WebServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/web.p12")) { keys.load(in, "stubpass".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/prod-api/system/tunnel/listByToken", this::listByToken);
        server.createContext("/prod-api/system/upgradeconfig/checkVersion", this::checkVersion);
        server.createContext("/packages/", this::download);
        server.start();
    }

    void listByToken(HttpExchange exchange) throws IOException {
        try {
            answerTunnels(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    void answerTunnels(HttpExchange exchange) throws IOException, JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = query == null || !query.startsWith("token=") ? "" : URLDecoder.decode(query.substring(6), "UTF-8");
        JSONObject accounts = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/manager.json")), StandardCharsets.UTF_8));
        JSONArray tunnels = accounts.optJSONArray(token);
        if (tunnels == null) {
            reply(exchange, 401, "{\"code\":401,\"msg\":\"token invalid\"}");
            return;
        }
        for (int i = 0; i < tunnels.length(); i++) {
            JSONObject item = tunnels.getJSONObject(i);
            item.put("localAddress", item.getString("localIp") + ":" + item.getInt("localPort"));
        }
        reply(exchange, 200, tunnels.toString());
    }

    void checkVersion(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/updates.json")), StandardCharsets.UTF_8));
            JSONArray packages = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject item = all.getJSONObject(i);
                if (!item.getString("appId").equals(request.optString("app_id"))) continue;
                String file = (String) item.remove("file");
                if (!item.has("pkgHash"))
                    item.put("pkgHash", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get("stubs", file)))));
                packages.put(item.put("pkgUrl", "https://updates.example/packages/" + file));
            }
            reply(exchange, 200, new JSONObject().put("code", 200).put("data", new JSONObject().put("packages", packages)).toString());
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/packages/".length());
        if (!name.matches("[\\w.-]+\\.apk") || !Files.isRegularFile(Paths.get("stubs", name))) {
            reply(exchange, 404, "not found");
            return;
        }
        reply(exchange, 200, Files.readAllBytes(Paths.get("stubs", name)));
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public void stop() { server.stop(0); }
}
