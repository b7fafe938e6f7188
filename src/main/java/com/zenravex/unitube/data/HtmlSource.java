package com.zenravex.unitube.data;

/**
 * The page the web view shows: its address, its HTML and the canonical URL found in it.
 */
public class HtmlSource {
    private String url = "";
    private String html = "";
    private String findUrl = "";

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setFindUrl(String findUrl) {
        this.findUrl = findUrl;
    }
}
