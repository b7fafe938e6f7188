// Stand-in server for tests and the start: the licence server that Tools.registerApp posts to
// (POST /api/license/register/ with form fields license_key, machine_id, platform). It never
// accepts a key: every answer is JSON with an error_message built from what it received.
package com.zenravex.unitube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the register path on a loopback HTTP server bound to a port the system picks. Any method
 * but POST gets 405, and a POST gets 403; both come with a JSON body whose success is false.
 * parseForm skips pairs with no name or no '=', and a repeated name keeps its last value.
 */
public class LicenceServer {
    public static final String REGISTER_PATH = "/api/license/register/";
    private final HttpServer server;

    /** Starts on 127.0.0.1 at a free port. */
    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(REGISTER_PATH, this::register);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": the register URL is this + REGISTER_PATH. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws IOException {
        String message;
        int status;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            message = "Registration needs a POST, not " + exchange.getRequestMethod() + ".";
        } else {
            Map<String, String> form = parseForm(exchange.getRequestBody());
            String key = form.getOrDefault("license_key", "");
            status = 403;
            message = key.isEmpty() ? "No license key was given."
                    : "The license key \"" + key + "\" is not valid for machine "
                    + form.getOrDefault("machine_id", "(none)") + " on " + form.getOrDefault("platform", "(no platform)") + ".";
        }
        JSONObject body = new JSONObject();
        try {
            body.put("success", false);
            body.put("error_message", message);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
