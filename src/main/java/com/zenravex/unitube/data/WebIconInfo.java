/*
 * Describes one website shortcut (URL, name, icon and color) that is read from and written to
 * JSON, with in-memory extras for its type, bitmap and delete-mode flag.
 */
package com.zenravex.unitube.data;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebIconInfo {
    private String url;
    private String name;
    private String icon = "";
    private int color = 0;
    private int type = 0;
    public Bitmap bitmap;

    private boolean showDelete = false;

    /**
     * Values for setType; the type field starts at TYPE_HOT, which is 0.
     */
    public static int TYPE_HOT = 0;
    public static int TYPE_OTHER = 1;
    public static int TYPE_VIEW_MORE = 2;

    /**
     * Each key is read with a throwing getter, so a missing or mistyped key stops parsing and the
     * later fields keep their defaults. The icon is read as any value and turned into text, so a
     * numeric 0 and the string "0" both become the empty string.
     */
    public WebIconInfo(JSONObject object) {
        if(object != null){
            try {
                url = object.getString("url");
                name = object.getString("name");
                icon = String.valueOf(object.get("icon"));
                color = object.getInt("color");
                if(icon.equals("0"))
                {
                    icon = "";//本地图标
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public WebIconInfo(String url, String name, String icon, int color) {
        this.url = url;
        this.name = name;
        this.icon = icon;
        this.color = color;
    }

    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
    }

    public int getColor() {
        return color;
    }

    /**
     * Only url, name, icon and color are written, so type, showDelete and bitmap are not kept.
     */
    public String toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("url",url);
            json.put("name",name);
            json.put("icon", icon);
            json.put("color",color);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }


}
