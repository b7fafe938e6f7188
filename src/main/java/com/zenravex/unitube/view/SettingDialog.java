/*
 * Builds, on the main thread, a dialog with a format spinner, a quality spinner and a checkbox,
 * prefilled from the settings SharedPreferences. On OK it writes the chosen format under "type",
 * its quality under the lowercased format name and the checkbox under "default", then calls the
 * listener; cancel writes nothing. The quality spinner is refilled when the format changes, and
 * its tag keeps the format it was filled for, which tells the code whether the shown list belongs
 * to the selected format.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.MediaFormat;
import com.zenravex.unitube.tools.Utils;

import java.util.Arrays;

/**
 * Quick download settings: the format ("type") and that format's quality, stored under the
 * format's lowercased name as TinyDownloadManager.startDownload reads them. "Don't ask again" is
 * the "default" setting, with which downloads skip this dialog. A shared URL reaches the caller on
 * a background thread, so the dialog is built on the UI thread.
 */
public class SettingDialog {

    public interface TapListener {
        void okCallback();

        void cancelCallback();
    }

    private final Context context;

    public SettingDialog(Context context) {
        this.context = context;
    }

    public void show() {
        showWithCallback(null);
    }

    public void showWithCallback(final TapListener listener) {
        // From the main thread the dialog is built at once; from any other thread the build is
        // posted to the main looper, so showWithCallback returns before the dialog exists.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            build(listener);
        } else {
            new Handler(Looper.getMainLooper()).post(() -> build(listener));
        }
    }

    private void build(final TapListener listener) {
        final SharedPreferences prefs = Utils.getSettingSharedPreferences();
        final String[] types = context.getResources().getStringArray(R.array.type_download);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_setting);
        final Spinner typeSpinner = dialog.findViewById(R.id.dlg_setting_type);
        final Spinner qualitySpinner = dialog.findViewById(R.id.dlg_setting_quality);
        final CheckBox noAsk = dialog.findViewById(R.id.dlg_setting_no_ask);

        String[] typeNames = new String[types.length];
        // Only the shown names are upper-cased; the stored values keep the array's own case, so an
        // entry "mp4" shows as MP4 but is saved as mp4.
        for (int i = 0; i < types.length; i++) typeNames[i] = types[i].toUpperCase();
        typeSpinner.setAdapter(adapter(typeNames));
        // A stored type no longer in the array gives indexOf -1, which max turns into 0, the first
        // format; with nothing stored, the first format is the default anyway.
        int typeIndex = Math.max(0, Arrays.asList(types).indexOf(prefs.getString("type", types[0])));
        typeSpinner.setSelection(typeIndex);
        fillQuality(qualitySpinner, types[typeIndex], prefs);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When onItemSelected fires for the format already shown, as after setSelection,
                // the matching tag skips the refill, so the quality read from the settings or
                // picked by the user is not reset.
                if (!types[position].equals(qualitySpinner.getTag())) {
                    fillQuality(qualitySpinner, types[position], prefs);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        noAsk.setChecked(prefs.getBoolean("default", false));

        dialog.findViewById(R.id.dlg_ok).setOnClickListener(v -> {
            String type = types[typeSpinner.getSelectedItemPosition()];
            // If the selection changed before the listener ran, the qualities are refilled first,
            // so the saved quality belongs to the saved format.
            if (!type.equals(qualitySpinner.getTag())) fillQuality(qualitySpinner, type, prefs);
            // The quality key is the lowercased format, so each format keeps its own quality, and
            // choosing another format leaves the first one's stored quality untouched; apply
            // updates memory at once and disk in the background, so okCallback already reads the
            // new values.
            prefs.edit()
                    .putString("type", type)
                    .putString(type.toLowerCase(), (String) qualitySpinner.getSelectedItem())
                    .putBoolean("default", noAsk.isChecked())
                    .apply();
            dialog.dismiss();
            if (listener != null) listener.okCallback();
        });
        dialog.findViewById(R.id.dlg_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            if (listener != null) listener.cancelCallback();
        });
        dialog.show();
    }

    // Video formats choose from the video qualities, the others from the audio bitrates.
    private void fillQuality(Spinner spinner, String type, SharedPreferences prefs) {
        String[] qualities = context.getResources().getStringArray(
                MediaFormat.isVideo(type) ? R.array.qualitly_video : R.array.bit_audio);
        spinner.setAdapter(adapter(qualities));
        // The stored quality is read under the lowercased format, and a missing or unknown one
        // falls back to index 0.
        spinner.setSelection(Math.max(0, Arrays.asList(qualities).indexOf(prefs.getString(type.toLowerCase(), qualities[0]))));
        // Records which format this list was filled for; onItemSelected and OK both compare
        // against it.
        spinner.setTag(type);
    }

    private ArrayAdapter<String> adapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        // The closed spinner uses the compact item layout, the open list the dropdown layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
