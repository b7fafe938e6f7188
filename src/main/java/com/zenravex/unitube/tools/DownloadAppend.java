package com.zenravex.unitube.tools;

import java.util.HashMap;
import java.util.Map;

/**
 * Metadata a site script handed over for a URL; it goes into that URL's download request.
 */
public class DownloadAppend {
    private static DownloadAppend instance;
    private final Map<String, String> metaDatas = new HashMap<>();

    public static synchronized DownloadAppend getInstance() {
        if (instance == null) {
            instance = new DownloadAppend();
        }
        return instance;
    }

    //没有时返回 null
    public synchronized String getMetaDataByUrl(String url) {
        return metaDatas.get(url);
    }

    // An empty text removes the entry, so the request gets no metadata key.
    public synchronized void setMetaData(String url, String metadata) {
        if (metadata == null || metadata.isEmpty()) {
            metaDatas.remove(url);
        } else {
            metaDatas.put(url, metadata);
        }
    }
}
