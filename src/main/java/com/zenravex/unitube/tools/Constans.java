package com.zenravex.unitube.tools;

/**
 * Names of the app's own SharedPreferences files and sort keys.
 */
public class Constans {
    public static final String SAVA_DATA_KEY = "save_data";//列表数据
    public static final String SETTING_KEY = "setting_data";//排序、版本等
    public static final String REGISTER = "register";//注册信息

    /**
     * Sort names as Utils.getSortListByType reads them.
     */
    public static class SORT_PRAMS {
        public static final String TITLE = "Title";
    }
}
