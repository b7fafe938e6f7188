// Stand-in for the unserved youtubedl-android engine: a thread that reads a process's output line
// by line and hands each line to the callback (progress percent and eta, or -1, when the line is
// a "progress" message); interrupting it stops the delivery.
package com.yausername.youtubedl_android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamProcessExtractor extends Thread {
    private final StringBuffer buffer;
    private final InputStream stream;
    private final Function3<Float, Long, String, Unit> callback;

    public StreamProcessExtractor(StringBuffer buffer, InputStream stream, Function3<Float, Long, String, Unit> callback) {
        this.buffer = buffer;
        this.stream = stream;
        this.callback = callback;
        setDaemon(true);
    }

    @Override
    public void run() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !isInterrupted()) {
                buffer.append(line).append('\n');
                float progress = -1;
                long eta = -1;
                try {
                    JSONObject json = new JSONObject(line);
                    if ("progress".equals(json.optString("type"))) {
                        JSONObject msg = json.getJSONObject("msg");
                        progress = (float) msg.optDouble("percent", -1);
                        eta = msg.optLong("eta", -1);
                    }
                } catch (JSONException e) {
                    // not a message line: handed on as it is
                }
                if (callback == null) continue;
                try {
                    callback.invoke(progress, eta, line);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            // closed or interrupted: the process is gone
        }
    }
}
