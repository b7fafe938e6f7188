/*
 * Dialog without a title bar that fills its version line from a formatted string resource and
 * Tools.getVersionName, and closes on OK; it keeps no state.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.tools.Tools;

/** Shows the app name and its version. */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView; once content is set, the window
        // rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_about);
        TextView version = findViewById(R.id.dlg_about_version);
        version.setText(getContext().getString(R.string.dlg_about_version, Tools.getVersionName(getContext())));
        findViewById(R.id.dlg_ok).setOnClickListener(v -> dismiss());
    }
}
