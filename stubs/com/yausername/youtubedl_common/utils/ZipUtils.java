// Stand-in for the unserved youtubedl-android "common" module's ZipUtils (a Kotlin object, used
// from Java through INSTANCE): unzips a zip file or stream into a folder, deletes a file tree.
package com.yausername.youtubedl_common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ZipUtils {
    public static final ZipUtils INSTANCE = new ZipUtils();

    private ZipUtils() {
    }

    public void unzip(File zipFile, File targetDir) {
        try (InputStream in = new FileInputStream(zipFile)) {
            unzip(in, targetDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads the stream to its end and closes it. */
    public void unzip(InputStream inputStream, File targetDir) {
        byte[] buf = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            String root = targetDir.getCanonicalPath() + File.separator;
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(targetDir, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) throw new IOException("entry outside target: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) os.write(buf, 0, n);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes a file, or a folder with all it holds. */
    public void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
