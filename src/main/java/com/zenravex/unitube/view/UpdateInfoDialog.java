/*
 * Untitled dialog whose title, content, version and OK-button texts are set through setters, with
 * an OK button that calls an optional listener and then closes, while cancel only closes. The text
 * views are looked up in onCreate, so a setter called before the first show() finds a null view
 * and throws.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zenravex.unitube.R;

/**
 * Title, content and version lines with OK and cancel. OK calls the listener, then closes; cancel
 * closes. The setters are used after show().
 */
public class UpdateInfoDialog extends Dialog {

    public interface UpdateTapListener {
        void onTap();
    }

    private UpdateTapListener listener;
    private TextView titleView;
    private TextView contentView;
    private TextView versionView;
    private TextView okView;

    public UpdateInfoDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_update_info);
        titleView = findViewById(R.id.dlg_update_title);
        contentView = findViewById(R.id.dlg_update_content);
        versionView = findViewById(R.id.dlg_update_version);
        okView = findViewById(R.id.dlg_ok);
        okView.setOnClickListener(v -> {
            // The listener runs before dismiss, while the dialog is still showing.
            if (listener != null) listener.onTap();
            dismiss();
        });
        findViewById(R.id.dlg_cancel).setOnClickListener(v -> dismiss());
    }

    /**
     * This overloads Dialog's setTitle, so a String argument lands in the layout's title view, not
     * in a window title.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setVersion(String version) {
        versionView.setText(version);
    }

    public void setOkButtonText(String text) {
        okView.setText(text);
    }

    public void setUpdateTapListner(UpdateTapListener listener) {
        this.listener = listener;
    }
}
