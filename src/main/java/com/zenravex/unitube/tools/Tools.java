/*
 * Static helpers built around one shared host Activity: reading the app version and saving it in
 * settings preferences, showing one loading dialog at a time, registering a license key, checking
 * for an app update over OkHttp, and gating downloads on storage permission and network type. The
 * activity field must be set before any method that shows UI. OkHttp callbacks run on background
 * threads, so every dialog or toast is posted through activity.runOnUiThread. The update path runs
 * from checkUpdate through compareVersion to showUpdateInfoDialog, whose tap asks for storage
 * permission and then starts a ProgressDialog download.
 */
package com.zenravex.unitube.tools;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.example.umeng.UmengSDK;
import com.zenravex.unitube.BottomNavigationViewActivity;
import com.zenravex.unitube.R;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.interfaces.PermissionListener;
import com.zenravex.unitube.view.LoadingDialog;
import com.zenravex.unitube.view.ProgressDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    /**
     * Host activity used for all UI work here. showLoading, hideLoading, checkUpdate,
     * isCanDownload and requestSToragePermissions dereference it, and requestSToragePermissions
     * also casts it to BottomNavigationViewActivity.
     */
    public static Activity activity;
    /**
     * The loading dialog now on screen, or null. It is created, dismissed and cleared only inside
     * runOnUiThread tasks, so all access stays on the UI thread.
     */
    private static LoadingDialog dialog;

    /**
     * Returns the installed versionCode, or 0 if the package lookup throws.
     */
    public static int getVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String result = "versionName:" + packageInfo.versionName;
            result += "|versionCode:" + packageInfo.versionCode;
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the installed versionName, which checkUpdate compares with the server version. Falls
     * back to "1.0.0" if the lookup throws.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            String result = "versionName:" + packageInfo.versionName;
            result += "|versionCode:" + packageInfo.versionCode;
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "1.0.0";
    }

    /**
     * Reads the version name that setLocalVersion last stored under "versionname", or "0" when
     * nothing has been stored yet.
     */
    public static String getLocalVersionName(Application application) {
        SharedPreferences mSharedPreferences = application.getSharedPreferences(
                Constans.SETTING_KEY, Context.MODE_PRIVATE);
        return mSharedPreferences.getString("versionname", "0");

    }

    /**
     * commit writes synchronously, so getLocalVersionName sees the new value as soon as this
     * returns.
     */
    public static void setLocalVersion(Application application) {
        SharedPreferences mSharedPreferences = application.getSharedPreferences(
                Constans.SETTING_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("versionname", getVersionName(application));
        editor.commit();

    }

    /**
     * Dismisses any existing dialog first, so at most one is shown. Both steps go through
     * runOnUiThread in call order, so the old dialog is cleared before the new one is assigned.
     * The flag decides whether a touch outside the dialog cancels it.
     */
    public static void showLoading(Boolean setCanceledOnTouchOutside) {
        hideLoading();
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        dialog = new LoadingDialog(activity);
                        dialog.setCanceledOnTouchOutside(setCanceledOnTouchOutside);
                        dialog.show();
                    }
                });

    }

    /**
     * Can be called from any thread, including OkHttp callbacks, because the dismissal is posted
     * to the UI thread. It does nothing when no dialog is showing.
     */
    public static void hideLoading() {
        activity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog=null;
                        }

                    }
                });

    }

    /**
     * Posts license_key, machine_id and platform as a form to the server base from system property
     * unitube.licence.server plus /api/license/register/. On a response, function receives {true,
     * parsed JSON object} on OkHttp's background thread, so any UI work in it must be posted. A
     * body that is not JSON is only printed, and function is not called.
     */
    public static void registerApp(Context context, String licenseKey, Function function) {
        OkHttpClient client = new OkHttpClient();
        String[] deviceInfo = UmengSDK.getTestDeviceInfo(context);
        if (deviceInfo != null) {
            Log.e("Device", deviceInfo[0] + "|" + deviceInfo[1]);
        }
        FormBody.Builder formBody = new FormBody.Builder();
        formBody.add("license_key", licenseKey);
        // Uses the first device-info entry as the machine id, or the literal "unkown" when the
        // lookup returned null.
        formBody.add("machine_id", deviceInfo != null ? deviceInfo[0] : "unkown");
        formBody.add("platform", "android");
        Request request = new Request.Builder()
                .url(System.getProperty("unitube.licence.server", "http://203.0.113.10") + "/api/license/register/")
                .post(formBody.build())
                .build();
        Call call = client.newCall(request);
        call.enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("Failed", e.toString());
                        hideLoading();
                        try {
                            JSONObject object = new JSONObject(e.toString());
                            function.function(new Object[]{false, object});

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideLoading();
                        // string() reads and closes the body, so it can be consumed only once. The
                        // HTTP status is not checked, so any JSON body, error payloads included,
                        // reaches function with the true flag.
                        String data = response.body().string();
                        Utils.printMessage(data);
                        try {
                            JSONObject object = new JSONObject(data);
                            function.function(new Object[]{true, object});

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Fetches upgrade.json from the base in system property unitube.update.server and compares its
     * android.version with the installed versionName. A newer server version opens the update
     * dialog. Otherwise a latest-version toast appears, but only when isShowTip is true. Network
     * failures only log and hide the loading dialog.
     */
    public static void checkUpdate(Context context, Boolean isShowTip) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(System.getProperty("unitube.update.server", "https://downloads.example") + "/upgrade.json")
                .get()
                .build();
        Call call = client.newCall(request);
        call.enqueue(
                new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e("Failed", e.toString());
                        hideLoading();

                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        hideLoading();
                        String data = response.body().string();

                        Utils.printMessage(data);
                        try {

                            JSONObject object = new JSONObject(data);
                            // All three keys must be present. getJSONObject throws on a missing
                            // one, the catch below only prints it, and no dialog or toast appears.
                            JSONObject script = object.getJSONObject("android_scripts");
                            JSONObject androidData = object.getJSONObject("android");
                            JSONObject python = object.getJSONObject("python");
                            String newversion = androidData.getString("version");
                            String currentVersion=getVersionName(context);
                            Utils.printMessage("大小比较："+compareVersion(newversion, currentVersion));
                            // Example: server "1.10.0" against installed "1.9.3" gives 1 at the
                            // second part (length 2 beats length 1), so the dialog opens. Equal
                            // versions give 0 and fall to the tip branch.
                            if (compareVersion(newversion, currentVersion) > 0) {
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showUpdateInfoDialog(context, androidData);
                                            }
                                        });

                            } else {
                                if (isShowTip) {
                                    activity.runOnUiThread(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utils.showToast(
                                                            context.getResources().getString(R.string.lastest_version));
                                                }
                                            });
                                }

                            }


                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                    }
                });

    }

    /** Dotted versions part by part, digits as numbers: "1.0.10" is newer than "1.0.9"; a missing part is 0. */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A shorter version is padded with "0" parts, so "1.2" and "1.2.0" compare equal (0).
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // The longer digit string wins outright. Strings of equal length compare character by
            // character, which matches numeric order for plain digits: "19" against "20" gives '1'
            // - '2' = -1. Only the sign of the result matters.
            int d = p.length() != q.length() ? p.length() - q.length() : p.compareTo(q);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * Fetches the script from its url through Configuration when the given version is newer than
     * the user setting android_script_version. Malformed JSON is only printed.
     */
    private static void downloadScript(JSONObject script) {
        try {
            String version = script.getString("version");
            String url = script.getString("url");
            if (compareVersion(version, Utils.getUsetSettings("android_script_version")) > 0) {
                Configuration.getInstance().readJavaScriptFromServer(url, version);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads version, url, change, date and size before creating anything, so a missing key ends in
     * the catch with no dialog shown. show() runs before the setters because the dialog builds its
     * views in onCreate during show.
     */
    private static void showUpdateInfoDialog(Context context, JSONObject data) {
        try {
            String version = data.getString("version");
            String url = data.getString("url");
            JSONArray change = data.getJSONArray("change");
            String date = data.getString("date");
            String size = data.getString("size");
            Log.d("Tools", "update url:" + url);

            String versionInfo = "Version:" + version + " |Data:" + date + " |Size:" + size;
            UpdateInfoDialog dialog = new UpdateInfoDialog(context);
            dialog.getWindow().setWindowAnimations(R.style.NoAnimationDialog);
            dialog.show();
            // One change per line, as plain text (JSONArray.join would quote each one).
            StringBuilder changes = new StringBuilder();
            // Example: ["Fix A","Add B"] becomes "Fix A\nAdd B".
            for (int i = 0; i < change.length(); i++) changes.append(i > 0 ? "\n" : "").append(change.getString(i));
            dialog.setContent(changes.toString());
            dialog.setVersion(versionInfo);
            dialog.setUpdateTapListner(
                    new UpdateInfoDialog.UpdateTapListener() {
                        @Override
                        public void onTap() {
                            // Only the no-argument onGranted acts: it opens a ProgressDialog and
                            // downloads from the update url. The list variants and onDenied do
                            // nothing, so a denial leaves the dialog open without a download.
                            Tools.requestSToragePermissions(
                                    new PermissionListener() {
                                        @Override
                                        public void onGranted(List<String> grantedPermission) {
                                        }

                                        @Override
                                        public void onDenied(List<String> deniedPermission) {
                                        }

                                        @Override
                                        public void onGranted() {
                                            ProgressDialog dialog = new ProgressDialog(context);
                                            dialog.show();
                                            dialog.startDownload(url);
                                        }
                                    });
                        }
                    });


        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Asks for WRITE_EXTERNAL_STORAGE through the host activity's runtime-permission helper.
     * activity must be a BottomNavigationViewActivity, or the cast throws ClassCastException.
     */
    public static void requestSToragePermissions(PermissionListener listener) {

        ((BottomNavigationViewActivity) activity).requestRunTimePermission(
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, listener);
    }

    /**
     * True only when an active network is available and either the onlywifi setting is off or the
     * network type name equals "wifi", ignoring case. Example: onlywifi on with a "MOBILE" network
     * gives false, and no active network always gives false.
     */
    public static boolean isCanDownload() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean isCanDownload = false;
        Boolean onlywifi = Utils.getSettingSharedPreferences().getBoolean("onlywifi", false);
        NetworkInfo activeNetWork = connectivityManager.getActiveNetworkInfo();
        if (activeNetWork != null && activeNetWork.isAvailable()) {
            String type = activeNetWork.getTypeName();
            isCanDownload = !(onlywifi && !type.equalsIgnoreCase("wifi"));


        }
        return isCanDownload;
    }


}
