// Stand-in for the unserved file-picker library (me.rosuh.filepicker): from(activity) builds a
// pick request, forResult starts FilePickerActivity, obtainData() gives the picked paths.
package me.rosuh.filepicker.config;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import me.rosuh.filepicker.FilePickerActivity;

public class FilePickerManager {
    public static final FilePickerManager INSTANCE = new FilePickerManager();

    // what the open picker uses and what it picked
    public static AbstractFileFilter activeFilter;
    public static final List<String> picked = new ArrayList<>();

    public static FilePickerConfig from(Activity activity) {
        return new FilePickerConfig(activity);
    }

    public List<String> obtainData() {
        return new ArrayList<>(picked);
    }

    public static class FilePickerConfig {
        private final Activity activity;
        private int theme;
        private boolean skipDir = false;
        private AbstractFileFilter filter;

        FilePickerConfig(Activity activity) {
            this.activity = activity;
        }

        public FilePickerConfig setTheme(int themeId) {
            theme = themeId;
            return this;
        }

        /** The picker returns one path per visit, which fits any maximum of 1 or more. */
        public FilePickerConfig maxSelectable(int max) {
            return this;
        }

        /** true: folders can't be picked, only files. */
        public FilePickerConfig skipDirWhenSelect(boolean skip) {
            skipDir = skip;
            return this;
        }

        public FilePickerConfig filter(AbstractFileFilter fileFilter) {
            filter = fileFilter;
            return this;
        }

        public void forResult(int requestCode) {
            activeFilter = filter;
            picked.clear();
            Intent intent = new Intent(activity, FilePickerActivity.class)
                    .putExtra(FilePickerActivity.EXTRA_THEME, theme)
                    .putExtra(FilePickerActivity.EXTRA_SKIP_DIR, skipDir);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
