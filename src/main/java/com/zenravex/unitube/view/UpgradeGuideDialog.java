/*
 * Untitled dialog with a buy and an enter-key button; each closes the dialog and then calls its
 * listener method, and onStop tells the listener whenever the dialog stops. The listener is
 * optional and set through setClickListener.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.zenravex.unitube.R;

/** Shown when the free downloads are used up: buy a licence or enter a key. */
public class UpgradeGuideDialog extends Dialog {

    public interface UpgradeTapListener {
        void okTap();

        void enterTap();

        void onStop();
    }

    private UpgradeTapListener listener;

    public UpgradeGuideDialog(Context context) {
        super(context);
    }

    public void setClickListener(UpgradeTapListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_upgrade_guide);
        findViewById(R.id.dlg_upgrade_buy).setOnClickListener(v -> {
            // On the UI thread dismiss stops the dialog at once, so the listener sees onStop
            // before okTap or enterTap, and onStop alone when back closes it.
            dismiss();
            if (listener != null) listener.okTap();
        });
        findViewById(R.id.dlg_upgrade_enter).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.enterTap();
        });
    }

    // Runs however the dialog closes.
    @Override
    protected void onStop() {
        super.onStop();
        if (listener != null) listener.onStop();
    }
}
