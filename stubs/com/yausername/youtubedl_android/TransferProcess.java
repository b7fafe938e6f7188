// Part of the stand-in for the youtubedl-android engine (Python + ffmpeg, which can't run here):
// the transfer itself, done over HTTP in Java and run as a java.lang.Process whose standard output
// carries the JSON message lines. destroy() closes the connection and stops the worker.
package com.yausername.youtubedl_android;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TransferProcess extends Process {
    private static final String[] MEDIA_EXT = {"mp4", "m4v", "mkv", "webm", "mov", "avi", "wmv", "flv",
            "3gp", "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "mka"};
    // content type -> extension, for names without one
    private static final String[] TYPE_EXT = {"video/mp4", "mp4", "audio/mpeg", "mp3", "audio/mp4", "m4a",
            "video/webm", "webm", "audio/webm", "webm", "audio/ogg", "ogg", "audio/wav", "wav",
            "audio/x-wav", "wav", "video/quicktime", "mov", "video/x-matroska", "mkv", "audio/aac", "aac",
            "audio/flac", "flac", "video/x-msvideo", "avi", "video/3gpp", "3gp"};
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*?href\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern SRC = Pattern.compile("<(?:video|audio|source)\\s[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final long PROGRESS_EVERY_NS = 500_000_000L;

    private final JSONObject downloader;
    private final PipedInputStream stdout = new PipedInputStream(1 << 16);
    private final PipedInputStream stderr = new PipedInputStream(1 << 16);
    private final PipedOutputStream out;
    private final PipedOutputStream err;
    private final Thread worker;
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile HttpURLConnection connection;
    private volatile boolean destroyed;
    private volatile int exitCode;
    private String title = "";
    private String path = ""; // the file in save_path, once known

    /** Starts the transfer that the request's "downloader" object describes. */
    TransferProcess(JSONObject downloader) throws IOException {
        this.downloader = downloader;
        out = new PipedOutputStream(stdout);
        err = new PipedOutputStream(stderr);
        worker = new Thread(this::work, "tiny-transfer");
        worker.setDaemon(true);
        worker.start();
    }

    private void work() {
        int code = 0;
        try {
            if ("true".equals(downloader.optString("playlist"))) listPlaylist();
            else download();
        } catch (Exception e) {
            code = destroyed ? 143 : 1;
            if (!destroyed) {
                String text = e instanceof HttpError ? e.getMessage() : e.getClass().getSimpleName() + ": " + e.getMessage();
                try {
                    log("ERROR: " + text);
                    emit("error", msg("error", text, "title", title));
                } catch (IOException ignored) {
                    // nobody reads any more
                }
            }
        } finally {
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            exitCode = code;
            try { out.close(); } catch (IOException ignored) { }
            try { err.close(); } catch (IOException ignored) { }
            done.countDown();
        }
    }

    /** A single URL saved into downloader.save_path: info, progress..., finish. */
    private void download() throws Exception {
        String url = downloader.getString("url");
        title = stripExt(nameFromUrl(url));
        HttpURLConnection c = open(url);
        String name = nameFromDisposition(c.getHeaderField("Content-Disposition"));
        if (name == null) name = nameFromUrl(c.getURL().toString());
        String ext = extOf(name);
        if (ext.isEmpty()) ext = extOfType(c.getContentType());
        title = stripExt(name);
        long total = Math.max(c.getContentLengthLong(), 0);
        String EXT = ext.toUpperCase(Locale.US);
        File dir = new File(downloader.getString("save_path"));
        dir.mkdirs();
        File file = new File(dir, safeName(title) + "." + ext);
        path = file.getAbsolutePath();
        emit("info", msg("title", title, "ext", EXT, "filesize", total, "duration", "0", "thumbnail", "",
                "filepath", path));
        log("[download] Destination: " + file);
        long got = 0, lastGot = 0, start = System.nanoTime(), last = start;
        try (InputStream in = c.getInputStream(); OutputStream os = new FileOutputStream(file)) {
            byte[] buf = new byte[1 << 16];
            int n;
            while ((n = in.read(buf)) != -1) {
                if (destroyed) throw new InterruptedIOException("stopped");
                os.write(buf, 0, n);
                got += n;
                long now = System.nanoTime();
                if (now - last >= PROGRESS_EVERY_NS) {
                    progress(got, total, (got - lastGot) * 1e9 / (now - last));
                    last = now;
                    lastGot = got;
                }
            }
        }
        if (total > 0 && got < total) throw new IOException("transfer ended at " + got + " of " + total + " bytes");
        progress(got, got, got * 1e9 / Math.max(1, System.nanoTime() - start));
        emit("finish", msg("filepath", file.getAbsolutePath(), "ext", EXT, "filesize", got, "title", title,
                "duration", "0", "thumbnail", "", "percent", 100));
    }

    private void progress(long got, long total, double bytesPerSecond) throws IOException {
        int percent = total > 0 ? (int) (got * 100 / total) : 0;
        double kb = bytesPerSecond / 1024;
        String speed = kb >= 1024 ? String.format(Locale.US, "%.1fMB/s", kb / 1024) : String.format(Locale.US, "%.1fKB/s", kb);
        long eta = total > 0 && bytesPerSecond > 0 ? (long) ((total - got) / bytesPerSecond) : -1;
        emit("progress", msg("percent", percent, "speed", speed, "filesize", total > 0 ? total : got,
                "downloaded", got, "eta", eta, "title", title, "filepath", path));
    }

    /** The page at url: one "playlist" line listing its media links in page order. */
    private void listPlaylist() throws Exception {
        String url = downloader.getString("url");
        title = nameFromUrl(url);
        HttpURLConnection c = open(url);
        String html = readText(c);
        URL base = c.getURL();
        Matcher t = TITLE.matcher(html);
        String name = t.find() ? text(t.group(1)) : "";
        if (name.isEmpty()) name = title;
        title = name;

        TreeMap<Integer, String[]> found = new TreeMap<>();
        Matcher a = LINK.matcher(html);
        while (a.find()) found.put(a.start(), new String[]{a.group(1), text(a.group(2))});
        Matcher s = SRC.matcher(html);
        while (s.find()) found.put(s.start(), new String[]{s.group(1), ""});
        Map<String, String> media = new LinkedHashMap<>();
        for (String[] link : found.values()) {
            String href = unescape(link[0]).trim();
            int hash = href.indexOf('#');
            if (hash >= 0) href = href.substring(0, hash);
            if (href.isEmpty()) continue;
            URL u;
            try {
                u = new URL(base, href);
            } catch (IOException e) {
                continue;
            }
            String proto = u.getProtocol();
            if (!proto.equals("http") && !proto.equals("https")) continue;
            String ext = extOf(u.getPath());
            boolean isMedia = false;
            for (String m : MEDIA_EXT) isMedia |= m.equals(ext);
            if (!isMedia) continue;
            String itemTitle = link[1].isEmpty() ? stripExt(nameFromUrl(u.toString())) : link[1];
            if (!media.containsKey(u.toString()) || media.get(u.toString()).isEmpty()) media.put(u.toString(), itemTitle);
        }
        if (media.isEmpty()) throw new IOException("no media links found in " + url);

        JSONArray videos = new JSONArray();
        int index = 0;
        for (Map.Entry<String, String> e : media.entrySet()) {
            index++;
            // the app reads medl_pname as it stands; open() escapes what a URL can't hold
            String u = e.getKey() + (e.getKey().contains("?") ? "&" : "?") + "medl_pname=" + name
                    + "&medl_pindex=" + index + "&medl_ptotal=" + media.size();
            videos.put(msg("url", u, "title", e.getValue()));
        }
        emit("playlist", msg("title", name, "videos", videos));
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(escape(url)).openConnection();
        connection = c;
        if (destroyed) throw new InterruptedIOException("stopped");
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) UniTube");
        int code = c.getResponseCode();
        if (code >= 400) throw new HttpError("HTTP Error " + code + ": " + c.getResponseMessage());
        return c;
    }

    /** The URL as sent: bytes a URL can't hold (spaces, non-ASCII) %-escaped as UTF-8; escapes stay. */
    private static String escape(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) sb.append((char) c);
            else sb.append(String.format(Locale.US, "%%%02X", c));
        }
        return sb.toString();
    }

    private static String readText(HttpURLConnection c) throws IOException {
        Charset cs = StandardCharsets.UTF_8;
        String type = c.getContentType();
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)", Pattern.CASE_INSENSITIVE).matcher(type == null ? "" : type);
        if (m.find() && Charset.isSupported(m.group(1))) cs = Charset.forName(m.group(1));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), cs);
    }

    private void emit(String type, JSONObject msg) throws IOException {
        if (destroyed) throw new InterruptedIOException("stopped");
        out.write((msg("type", type, "msg", msg) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void log(String line) throws IOException {
        err.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        err.flush();
    }

    private static JSONObject msg(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The last path segment of a URL, decoded; the host when the path has none. */
    private static String nameFromUrl(String url) {
        try {
            URL u = new URL(url);
            String path = u.getPath();
            String last = path.substring(path.lastIndexOf('/') + 1);
            last = URLDecoder.decode(last.replace("+", "%2B"), "UTF-8");
            return last.isEmpty() ? u.getHost() : last;
        } catch (IOException | IllegalArgumentException e) {
            return url;
        }
    }

    private static String nameFromDisposition(String cd) {
        if (cd == null) return null;
        Matcher m = Pattern.compile("filename\\*\\s*=\\s*([\\w-]+)''([^;]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
        try {
            if (m.find()) return URLDecoder.decode(m.group(2).trim().replace("+", "%2B"), m.group(1));
        } catch (IOException | IllegalArgumentException ignored) {
            // fall back to the plain form
        }
        m = Pattern.compile("filename\\s*=\\s*(\"([^\"]*)\"|[^;]+)", Pattern.CASE_INSENSITIVE).matcher(cd);
        if (!m.find()) return null;
        String name = (m.group(2) != null ? m.group(2) : m.group(1)).trim();
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return name.isEmpty() ? null : name;
    }

    private static String extOf(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The extension for a content type; else the kind asked for (audio -> mp3, video -> mp4). */
    private String extOfType(String contentType) {
        String type = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
        for (int i = 0; i < TYPE_EXT.length; i += 2) {
            if (TYPE_EXT[i].equals(type)) return TYPE_EXT[i + 1];
        }
        return "audio".equals(downloader.optString("media_type")) ? "mp3" : "mp4";
    }

    private static String safeName(String name) {
        String s = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.length() > 120) s = s.substring(0, 120);
        return s.isEmpty() || s.startsWith(".") ? "download" + s : s;
    }

    /** Visible text of an HTML fragment. */
    private static String text(String html) {
        return unescape(html.replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
    }

    private static String unescape(String s) {
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String ch;
            try {
                ch = new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)));
            } catch (IllegalArgumentException e) {
                ch = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(ch));
        }
        m.appendTail(sb);
        return sb.toString().replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    @Override
    public OutputStream getOutputStream() {
        // Each call returns a new ByteArrayOutputStream, so anything written to it never reaches
        // the transfer, unlike a real Process, whose output stream feeds the child's standard
        // input.
        return new ByteArrayOutputStream();
    }

    @Override
    public InputStream getInputStream() {
        return stdout;
    }

    @Override
    public InputStream getErrorStream() {
        return stderr;
    }

    @Override
    public int waitFor() throws InterruptedException {
        done.await();
        return exitCode;
    }

    @Override
    public int exitValue() {
        if (done.getCount() > 0) throw new IllegalThreadStateException("transfer still running");
        return exitCode;
    }

    /** Stops the transfer: closes the connection and interrupts the worker; no more lines. */
    @Override
    public void destroy() {
        destroyed = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        worker.interrupt();
    }

    /** A server's error answer; its message is the text of the "error" line. */
    private static class HttpError extends IOException {
        HttpError(String message) {
            super(message);
        }
    }
}
