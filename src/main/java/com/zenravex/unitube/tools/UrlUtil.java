/*
 * Splits a URL string into its base and a map of query parameters, served from one lazily created
 * shared instance.
 */
package com.zenravex.unitube.tools;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {
    private static UrlUtil instance;

    public static UrlUtil getInstance() {
        if (instance == null) {
            instance = new UrlUtil();
        }
        return instance;
    }

    /**
     * Example: "a?x=1&y=b=c" gives baseUrl "a" and params {x=1, y=b=c}. Values stay undecoded,
     * pairs without a value are skipped, and params stays null when there is no query.
     */
    public UrlEntity parse(String urlString) {
        UrlEntity entity = new UrlEntity();

        if (urlString != null && !urlString.trim().equals("")) {
            String[] array = urlString.trim().split("\\?");
            entity.baseUrl = array[0];
            if (array.length == 1) return entity;
            String[] paramArray = array[1].split("&");
            entity.params = new HashMap<>();
            for (String param : paramArray) {
                String[] keyvalue = param.split("=");
                if (keyvalue.length >= 2) entity.params.put(keyvalue[0], param.substring(keyvalue[0].length() + 1));
            }
        }
        return entity;
    }

    public UrlEntity getListParams(String url) {
        UrlEntity entity = new UrlEntity();

        // Parses only URLs that Configuration recognizes as playlist links. Otherwise it returns
        // an entity with both fields null.
        if (url == null || !Configuration.getInstance().isPlayListByUrl(url)) return entity;
        return parse(url);
    }

    public static class UrlEntity {
        public String baseUrl;
        public Map<String, String> params;
    }
}
