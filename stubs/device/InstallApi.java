package device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the install API that R.string.notifInstallApiUrl names, on this machine. A POST of
 * {pushChannel, platform} registers the push channel and answers {installationId, userName,
 * pushChannel}; a channel it knows gets its installation again. A body without pushChannel gets 400.
 */
public class InstallApi {
    /** The bodies that were POSTed, in order. */
    public final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JSONObject> installations = new HashMap<>();
    private final HttpServer server;

    public InstallApi(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext(uri.getPath(), this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(body);
            String channel = body.getString("pushChannel");
            JSONObject installation = installations.get(channel);
            if (installation == null) {
                installation = new JSONObject()
                        .put("installationId", UUID.randomUUID().toString())
                        .put("userName", "forecaster" + (installations.size() + 1))
                        .put("pushChannel", channel);
                installations.put(channel, installation);
            }
            answer = installation.toString();
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject().toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
