/*
 * Builds the settings screen: a preference fragment loads the screen from XML and fills each
 * summary from the stored settings. It keeps the summaries in step with later edits through a
 * change listener, and shows only the quality list that matches the chosen download type. The
 * activity and its nested fragment share two static fields. The activity sets instance in onCreate
 * and the fragment sets preferenceManager in onCreatePreferences. The fragment's listener and
 * click handler call back through instance, and onActivityResult writes the picked folder through
 * preferenceManager.
 */
package com.zenravex.unitube.activitys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.R;
import com.zenravex.unitube.layout.FileTopBarLayout;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.rosuh.filepicker.bean.FileItemBeanImpl;
import me.rosuh.filepicker.config.AbstractFileFilter;
import me.rosuh.filepicker.config.FilePickerManager;

public class SettingsActivity extends AppCompatActivity{

    private static final int PICK_FILE_REQUEST_CODE = 10401;

    private static PreferenceManager preferenceManager;
    private static SettingsActivity instance;
    private FileTopBarLayout fileTopBarLayout;

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // 从 xml 中加载 Preferences
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            // Kept in the static field so the outer activity can update the storage summary when
            // the folder picker returns.
            preferenceManager = getPreferenceManager();
            final SharedPreferences sharedPreferences = Utils.getSettingSharedPreferences();
            // When no folder has been saved yet, the summary shows this default path.
            final String path = sharedPreferences.getString("storage", "/storage/emulated/0");
            preferenceManager.findPreference("storage").setSummary(path);

            final String limit = sharedPreferences.getString("limit", "5");
            preferenceManager.findPreference("limit").setSummary(limit);

            final Boolean autoDownload = sharedPreferences.getBoolean("autodownload", true);
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preferenceManager.findPreference("autodownload");
            checkBoxPreference.setChecked(autoDownload);

            final String[] downloadTypeArray = Utils.getApplication().getResources().getStringArray(R.array.type_download);
            // With no stored type, the first entry of the type_download array is used.
            final String strDownType = sharedPreferences.getString("type", downloadTypeArray[0]);
            // The audio bitrate list is the default, and only the MP4 type switches to the video
            // quality list.
            String[] downloadQualittlys = Utils.getApplication().getResources().getStringArray(R.array.bit_audio);
            if(strDownType.equals(MediaFormat.MP4)){
                downloadQualittlys = Utils.getApplication().getResources().getStringArray(R.array.qualitly_video);
            }
            // The quality is stored under the type's lowercase name, so type "MP4" reads the key
            // "mp4", with the chosen list's first entry as the fallback.
            String strDownQuality = sharedPreferences.getString(strDownType.toLowerCase(), downloadQualittlys[0]);
            // A stored quality with no capital "P" is replaced by the list's first entry before it
            // is shown.
            if(strDownQuality.indexOf("P") == -1){
                strDownQuality = downloadQualittlys[0];
            }
            // All quality lists are hidden first, and then only the one keyed by the current type
            // is shown; a type with no matching preference leaves all of them hidden.
            hideQuiltyPrefences();
            ListPreference typePrefences = (ListPreference)preferenceManager.findPreference("type");
            typePrefences.setSummary(strDownType.toUpperCase());
            ListPreference qulityPrefences = (ListPreference)preferenceManager.findPreference(strDownType.toLowerCase());
            if(qulityPrefences != null){
                qulityPrefences.setVisible(true);
                qulityPrefences.setSummary(strDownQuality);
            }

            // With no stored language, the summary shows the system language's display name.
            final String language = sharedPreferences.getString("language", MultiLanguages.getSystemLanguage().getDisplayLanguage());
            preferenceManager.findPreference("language").setSummary(language);
        }

        /**
         * Keeps each edited list's summary matching its new value; it is registered only between
         * onResume and onPause.
         */
        SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // These keys hold booleans, and SharedPreferences.getString throws
                // ClassCastException for a non-string value, so they are skipped here.
                if(Arrays.asList("onlywifi", "autodownload").indexOf(key) >= 0){
                }
                else{
                    String keyValue = sharedPreferences.getString(key, "");
                    // An empty or missing value leaves the summary unchanged.
                    if(!keyValue.equals("")){
                        switch (key){
                            case "limit":
                                preferenceManager.findPreference(key).setSummary(keyValue);
                                break;
                            case "type":
                                preferenceManager.findPreference(key).setSummary(keyValue);
                                getResources().getStringArray(R.array.type_download);
                                // Reads the quality saved for the new type, e.g. key "mp3" after
                                // switching to MP3; the result is empty if that type never had
                                // one.
                                String strQuality = sharedPreferences.getString(keyValue.toLowerCase(), "");
                                // Hides every quality list, then shows the new type's list,
                                // keeping its summary unless a saved quality exists.
                                hideQuiltyPrefences();
                                ListPreference qulityPrefences = (ListPreference)preferenceManager.findPreference(keyValue.toLowerCase());
                                if(qulityPrefences != null){
                                    qulityPrefences.setVisible(true);
                                    if(!strQuality.isEmpty()){
                                        qulityPrefences.setSummary(strQuality);
                                    }
                                }
                                break;
                            case "mp4":
                            case "original":
                            case "mp3":
                            case "aac":
                            case "m4a":
                                preferenceManager.findPreference(key).setSummary(keyValue);
                                break;
                            case "language":
                                preferenceManager.findPreference(key).setSummary(keyValue);
                                // Shows a restart notice and applies the language after a delay
                                // through the activity's static reference.
                                instance.changeLanguage();
                                break;
                            // Other string keys, such as "storage", get no summary update here;
                            // the storage summary is set directly in onActivityResult.
                            default:

                                break;
                        }
                    }

                }
            }
        };

        @Override
        public void onResume() {
            super.onResume();
            // 注册偏好更改监听器
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this.onSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            // 注销偏好更改监听器
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this.onSharedPreferenceChangeListener);
        }

        /**
         * The list names every format key that may have a quality preference; keys with no
         * matching preference are skipped by the null check.
         */
        private void hideQuiltyPrefences(){
            List<String> keyD = new ArrayList<>();
            keyD.add("mp4");
            keyD.add("original");
            keyD.add("mp3");
            keyD.add("aac");
            keyD.add("m4a");
            keyD.add("mkv");
            keyD.add("flv");
            keyD.add("avi");
            keyD.add("mov");
            keyD.add("wmv");
            keyD.add("3gp");
            keyD.add("wav");
            keyD.add("mka");
            keyD.add("flac");
            for (int i = 0; i < keyD.size(); i++) {
                String key = keyD.get(i);
                ListPreference qulityPrefences = (ListPreference)preferenceManager.findPreference(key.toLowerCase());
                if(qulityPrefences != null){
                    qulityPrefences.setVisible(false);
                }
            }
        }

        /**
         * Logs the key of each tapped preference, and a "storage" tap opens the folder picker. The
         * super result is still returned, so the framework's own handling, such as opening list
         * dialogs, goes on.
         */
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Utils.printMessage(preference.getKey());
            switch (preference.getKey()) {
                case "storage":
                    // 处理相应偏好设置项的点击事件
                    instance.tap();
                    break;
            }
            return super.onPreferenceTreeClick(preference);
        }
    }

    /**
     * Sets up the top bar, where the HOME button closes the screen, then publishes instance and
     * attaches the fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        fileTopBarLayout = findViewById(R.id.file_top_bar_layout);
        fileTopBarLayout.changeBackIcon(R.drawable.baseline_arrow_back_24);
        fileTopBarLayout.changeTilte(getString(R.string.title_activity_settings));
        fileTopBarLayout.showInSettingActivity();
        fileTopBarLayout.setListener(new FileTopBarLayout.FileTopBarLayoutListener() {
            @Override
            public void buttonTap(FileTopBarLayout.ButtonData data) {
                if(data.getType() == FileTopBarLayout.ButtonType.HOME){
                    finish();
                }
            }

            @Override
            public void statusChange(FileTopBarLayout.TopBarStatus status) {

            }
        });

        // Must be set before the fragment is added, since the fragment's callbacks reach the
        // activity only through this field.
        instance = this;
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The statics hold this screen only while it lives.
        if (instance == this) {
            instance = null;
            preferenceManager = null;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so this screen's resources use the language chosen through
        // MultiLanguages.
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    /**
     * Opens the file picker for one entry, keeping only directories in each listing, so the user
     * picks a folder. The result comes back to onActivityResult under PICK_FILE_REQUEST_CODE.
     */
    private void tap() {
        FilePickerManager.from(
                        this
                )
                .setTheme(R.style.FilePickerThemeReply)
                .maxSelectable(1)
                .skipDirWhenSelect(false)
                .filter(
                        new AbstractFileFilter() {
                            @Override
                            public ArrayList<FileItemBeanImpl> doFilter(ArrayList<FileItemBeanImpl> listData) {
                                // Builds a new list holding only the directory entries, in their
                                // original order.
                                ArrayList<FileItemBeanImpl> filterList = new ArrayList<>();
                                int i = 0;
                                while(i < listData.size()){
                                    FileItemBeanImpl file = listData.get(i);
                                    if(file.isDir()){
                                        filterList.add(file);
                                    }
                                    i++;
                                }
                                return filterList;
                            }
                        }
                )
                .forResult(PICK_FILE_REQUEST_CODE);
    }

    private void changeLanguage() {
        // The Handler is made on the thread calling this, here the UI thread, and it runs the
        // language change 3000 ms later, so the toast below is shown first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.changeLanguage(true);
            }
        }, 3000);
        Utils.showToast(getString(R.string.lang_reboot));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Only one entry can be picked, so this loop normally saves a single path; each
                // path both updates the summary and is stored under "storage".
                List<String> list = FilePickerManager.INSTANCE.obtainData();
                for (int i = 0; i < list.size(); i++) {
                    final String catalog = list.get(i);
                    Utils.printMessage("路径:", catalog);
                    
                    preferenceManager.findPreference("storage").setSummary(catalog);
                    SharedPreferences.Editor editor = Utils.getSettingSharedPreferences().edit();
                    editor.putString("storage", catalog);
                    // apply() commits the change in memory at once and writes it to disk in the
                    // background.
                    editor.apply();
                    Utils.printMessage("保存成功");
                }
            } else {
                Utils.printMessage("select nothing");
            }
        }
        // Called for every request code, so results meant for other callers still reach the base
        // class.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
