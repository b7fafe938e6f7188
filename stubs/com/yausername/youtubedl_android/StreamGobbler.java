// Stand-in for the unserved youtubedl-android engine: a thread that collects a process's error
// stream into a buffer; interrupting it stops the reading.
package com.yausername.youtubedl_android;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class StreamGobbler extends Thread {
    private final StringBuffer buffer;
    private final InputStream stream;

    public StreamGobbler(StringBuffer buffer, InputStream stream) {
        this.buffer = buffer;
        this.stream = stream;
        setDaemon(true);
    }

    @Override
    public void run() {
        char[] chars = new char[1024];
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            int n;
            while (!isInterrupted() && (n = in.read(chars)) != -1) buffer.append(chars, 0, n);
        } catch (IOException e) {
            // closed or interrupted: the process is gone
        }
    }
}
