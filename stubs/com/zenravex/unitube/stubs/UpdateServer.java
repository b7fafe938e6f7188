// Stand-in server for tests and the start: the update server that Tools.checkUpdate reads. It
// serves /upgrade.json (android {version, url, change[], date, size}, android_scripts {version,
// url}, python {version, url, md5}) and the file android.url names, with its Content-Length.
// The offered version is a setting (constructor / setVersion); android_scripts and python offer
// nothing newer (version "0", no file).
package com.zenravex.unitube.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {
    private static final String FILE_PREFIX = "/files/unitube-";
    private final HttpServer server;
    private final int fileSize;
    private volatile String version;

    /** Starts on 127.0.0.1 at a free port, offering version with a 1 MiB file. */
    public UpdateServer(String version) throws IOException {
        this(version, 1 << 20);
    }

    public UpdateServer(String version, int fileSize) throws IOException {
        this.version = version;
        this.fileSize = fileSize;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/upgrade.json", this::upgradeJson);
        server.createContext(FILE_PREFIX, this::file);
        server.start();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT": upgrade.json is at this + "/upgrade.json". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getFileUrl() {
        return getBaseUrl() + FILE_PREFIX + version + ".apk";
    }

    public void stop() {
        server.stop(0);
    }

    private void upgradeJson(HttpExchange exchange) throws IOException {
        String v = version;
        JSONObject root = new JSONObject();
        try {
            JSONObject android = new JSONObject();
            android.put("version", v);
            android.put("url", getBaseUrl() + FILE_PREFIX + v + ".apk");
            android.put("change", new JSONArray()
                    .put("Version " + v + " offered by the local update server")
                    .put("Download size " + fileSize + " bytes"));
            android.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
            android.put("size", String.format(Locale.US, "%.1fMB", fileSize / 1048576.0));
            root.put("android", android);
            root.put("android_scripts", new JSONObject().put("version", "0").put("url", ""));
            root.put("python", new JSONObject().put("version", "0").put("url", "").put("md5", ""));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=utf-8", root.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The package file: fileSize bytes of a repeating pattern, for the offered version only. */
    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(FILE_PREFIX + version + ".apk")) {
            send(exchange, 404, "text/plain", ("No file " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, fileSize);
        byte[] chunk = new byte[8192];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) i;
        try (OutputStream os = exchange.getResponseBody()) {
            for (int left = fileSize; left > 0; left -= chunk.length) os.write(chunk, 0, Math.min(left, chunk.length));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
