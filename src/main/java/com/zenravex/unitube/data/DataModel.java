/*
 * Holds the fields all list items share: id, title, url, a deleted flag and selection state.
 * Reading and writing JSON is left to each subclass. Subclasses choose their row by setting
 * viewType, which getType returns.
 */
package com.zenravex.unitube.data;

import org.json.JSONObject;

/**
 * Base of the list items. viewType picks the row of VideoRecyclerViewAdapter: 1 download item,
 * 2 playlist, 3 playlist in the download list.
 */
public abstract class DataModel {
    /**
     * Stays 0 until a subclass constructor or a copy sets it. PlaylistItem uses 2 for its own rows
     * and 3 for its download-list rows.
     */
    protected int viewType = 0;
    /**
     * These start as empty strings, so getters return non-null until a setter or a subclass stores
     * null.
     */
    protected String id = "";
    protected String title = "";
    protected String url = "";
    private boolean isDelete = false;//已删除，不再保存
    private boolean isCheck = false;//选中
    /**
     * This field is public as well as having accessors; DownloadFragment.reloadRows writes it
     * directly on each row.
     */
    public boolean showCheckBox = false;//显示勾选框

    public int getType() {
        return viewType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    public void setShowCheckBox(boolean show) {
        showCheckBox = show;
    }

    public abstract void fromJson(JSONObject object);

    public abstract String toJson();
}
