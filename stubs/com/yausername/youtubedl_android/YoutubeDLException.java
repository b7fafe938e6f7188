// Stand-in for the unserved youtubedl-android engine: its checked exception.
package com.yausername.youtubedl_android;

public class YoutubeDLException extends Exception {
    public YoutubeDLException(String message) {
        super(message);
    }

    public YoutubeDLException(String message, Throwable cause) {
        super(message, cause);
    }
}
