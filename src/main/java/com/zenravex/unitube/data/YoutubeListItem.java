/*
 * Represents one entry of a parsed playlist, read from JSON, with a checked flag and an optional
 * numbering prefix on its title. The prefix is computed on every getTitle call from the index and
 * total parameters in the entry's URL.
 */
package com.zenravex.unitube.data;

import com.zenravex.unitube.tools.UrlUtil;
import com.zenravex.unitube.tools.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListItem {
    /**
     * isCheck is seeded from current, so the playing entry starts selected. duration and the
     * numbering settings are not read here and keep their defaults.
     */
    public YoutubeListItem(JSONObject object) {
        if(object != null){
            try {
                url = object.getString("url");
                title = object.getString("title");
                index = object.getInt("index");
                playlistId = object.getString("playlistid");
                isCurrent = object.getBoolean("current");
                isCheck = isCurrent;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String url;
    private String title;
    private int index;
    private String duration;
    private boolean isCheck = false;
    private boolean isCurrent = false;
    private String playlistId;
    /**
     * Numbering switch and direction for getTitle; an order of 1 counts from the end, and any
     * other value counts from the start.
     */
    private boolean numberical = false;
    private int numberical_order = 0;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The URL is parsed on each call. The prefix is added only when numbering is on and the URL
     * carries medl_pindex, and medl_ptotal must then be present and numeric too. For index 2 of
     * 10, order 0 passes (2, 10) to toNumerical, while order 1 passes (10 - 2 + 1, 10), which is
     * (9, 10).
     */
    public String getTitle() {
        UrlUtil.UrlEntity urlEntity = UrlUtil.getInstance().parse(this.url);
        String md_title = title;
        //给列表编一个序号
        if(numberical && urlEntity.params!=null && urlEntity.params.get("medl_pindex")!=null){
            String xuhao = urlEntity.params.get("medl_pindex");
            String total = urlEntity.params.get("medl_ptotal");
            int xu = Integer.valueOf(xuhao);
            int alltotal = Integer.valueOf(total);
            String numberIcon = Utils.toNumerical(xu,alltotal);//得到序号
            if(numberical_order==1)//倒序号
                numberIcon = Utils.toNumerical(alltotal-xu+1,alltotal);
            md_title = numberIcon + md_title;
        }
        return md_title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }



    public int getIndex() {
        return index;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public boolean isCurrent() {
        return isCurrent;
    }

    public void setCurrent(boolean current) {
        isCurrent = current;
    }

    public String getPlaylistId() {
        return playlistId;
    }

    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }


    public boolean isNumberical() {
        return numberical;
    }

    public void setNumberical(boolean numberical) {
        this.numberical = numberical;
    }

    public int getNumbericalOrder() {
        return numberical_order;
    }

    public void setNumbericalOrder(int numberical_order) {
        this.numberical_order = numberical_order;
    }
}
