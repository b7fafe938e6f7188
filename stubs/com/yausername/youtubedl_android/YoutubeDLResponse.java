// Stand-in for the unserved youtubedl-android engine: what a finished run gives back.
package com.yausername.youtubedl_android;

import java.util.List;

public class YoutubeDLResponse {
    public final List<String> command;
    public final int exitCode;
    public final long elapsedTime;
    public final String out;
    public final String err;

    YoutubeDLResponse(List<String> command, int exitCode, long elapsedTime, String out, String err) {
        this.command = command;
        this.exitCode = exitCode;
        this.elapsedTime = elapsedTime;
        this.out = out;
        this.err = err;
    }
}
