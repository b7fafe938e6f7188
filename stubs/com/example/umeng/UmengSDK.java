// Stand-in for the unserved Umeng analytics SDK wrapper (com.example.umeng): analytics are not
// rebuilt here; the device info comes from the system.
package com.example.umeng;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class UmengSDK {

    /** Page-time analytics are not rebuilt: nothing is recorded. */
    public static void onResume(Context context) {
    }

    /** Page-time analytics are not rebuilt: nothing is recorded. */
    public static void onPause(Context context) {
    }

    /** [0] the device id (Settings.Secure.ANDROID_ID), [1] the device model; null without an id. */
    public static String[] getTestDeviceInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) return null;
        return new String[]{id, Build.MANUFACTURER + " " + Build.MODEL};
    }
}
