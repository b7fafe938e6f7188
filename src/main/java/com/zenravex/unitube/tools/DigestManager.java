/*
 * Computes MD5 digests of UTF-8 text or of a file's bytes and renders both as lower-case hex
 * through one shared helper. Any exception is printed and turned into an empty string, so a
 * failure is recognised only by the empty result. The single instance is created lazily under the
 * class lock and holds no state.
 */
package com.zenravex.unitube.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex; "" when the input can't be read.
 */
public class DigestManager {
    private static DigestManager instance;

    public static synchronized DigestManager getInstance() {
        if (instance == null) {
            instance = new DigestManager();
        }
        return instance;
    }

    public String getStringMD5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Null text throws inside the try, so it also yields "".
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB blocks so a large file is never held in memory whole, and only the len
            // bytes actually read go into the digest.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte into 0 to 255, so -1 prints as "ff" and 10
            // as "0a"; the 16 MD5 bytes give 32 characters.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
