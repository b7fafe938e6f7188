// Stand-in for the unserved file-picker library (me.rosuh.filepicker): a folder browser built in
// code. Lists the current folder through the caller's filter; a folder row opens it, a file row
// picks it, "Select" picks the current folder; the pick goes back with RESULT_OK.
package me.rosuh.filepicker;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.rosuh.filepicker.bean.FileItemBeanImpl;
import me.rosuh.filepicker.config.FilePickerManager;

/**
 * Starts at the external storage root and never climbs above it: the ".." row and Back go up only
 * below root, and at root Back closes the picker. rows holds null for ".." so its positions match
 * the adapter's names. Each pick replaces FilePickerManager.picked with one path, and the Select
 * button is left out when skip-dir is set.
 */
public class FilePickerActivity extends Activity {
    public static final String EXTRA_THEME = "filepicker_theme";
    public static final String EXTRA_SKIP_DIR = "filepicker_skip_dir";

    private File root;
    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;
    private final List<FileItemBeanImpl> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) setTheme(theme);
        super.onCreate(savedInstanceState);
        root = Environment.getExternalStorageDirectory();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        pathView.setPadding(32, 24, 32, 24);
        layout.addView(pathView);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            FileItemBeanImpl item = rows.get(position);
            if (item == null) open(current.getParentFile());
            else if (item.isDir()) open(new File(item.getFilePath()));
            else pick(item.getFilePath());
        });
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> pick(current.getAbsolutePath()));
        if (!getIntent().getBooleanExtra(EXTRA_SKIP_DIR, false)) layout.addView(select);
        setContentView(layout);
        open(root);
    }

    private void open(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        rows.clear();
        ArrayList<FileItemBeanImpl> items = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) items.add(new FileItemBeanImpl(f));
        }
        if (FilePickerManager.activeFilter != null) items = FilePickerManager.activeFilter.doFilter(items);
        List<String> names = new ArrayList<>();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            rows.add(null);
            names.add("..");
        }
        for (FileItemBeanImpl item : items) {
            rows.add(item);
            names.add(item.isDir() ? item.getFileName() + "/" : item.getFileName());
        }
        adapter.clear();
        adapter.addAll(names);
    }

    private void pick(String path) {
        FilePickerManager.picked.clear();
        FilePickerManager.picked.add(path);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!current.equals(root) && current.getParentFile() != null) open(current.getParentFile());
        else super.onBackPressed();
    }
}
