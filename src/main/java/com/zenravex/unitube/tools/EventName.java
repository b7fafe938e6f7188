/*
 * Holds the string keys that ObservableManager events are notified and observed under. Each value
 * equals its constant's name, so no two keys collide and an observer registered under one key is
 * not reached by another's notify.
 */
package com.zenravex.unitube.tools;

/**
 * Event names of ObservableManager.
 */
public class EventName {
    public static final String DOWNLOAD_DATA = "DOWNLOAD_DATA";//下载数据(type, msg, item)
    public static final String DOWNLOAD_FRAGMENT = "DOWNLOAD_FRAGMENT";//下载页面
    public static final String DOWNLOAD_LIMIT = "DOWNLOAD_LIMIT";//超过免费下载次数
    public static final String FILES_FRAGMENT = "FILES_FRAGMENT";//文件页面
    public static final String FORE_GROUND = "FORE_GROUND";//activity 回到前台
    public static final String HOME_MENU_TAP = "HOME_MENU_TAP";
    public static final String INDEX_FRAGMENT = "INDEX_FRAGMENT";//网页页面
    public static final String INIT_COMPLETE = "INIT_COMPLETE";//下载库初始化完成
    public static final String NAV_MENU_TAP = "NAV_MENU_TAP";//侧边菜单
    public static final String OPEN_WEB_PAGE = "OPEN_WEB_PAGE";
    public static final String PAGE_CHANGE = "PAGE_CHANGE";
    public static final String PAUSE_WEB = "PAUSE_WEB";
    public static final String SEND_TO_ACTIVITY = "SEND_TO_ACTIVITY";//主界面
    public static final String SHARE_URL_FROM_OTHER = "SHARE_URL_FROM_OTHER";
    public static final String WEB_ICON_TAP = "WEB_ICON_TAP";
}
