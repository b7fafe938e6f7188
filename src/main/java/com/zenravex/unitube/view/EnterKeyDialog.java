/*
 * Untitled dialog that takes its listener through show(listener) and then calls okTap with the
 * trimmed input or cancelTap, closing itself first in both cases. The inherited show() keeps
 * whatever listener an earlier call set, or none.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import com.zenravex.unitube.R;
import com.zenravex.unitube.interfaces.DialogTapInterface;

/** Asks for a licence key; OK hands the trimmed key to the listener, cancel just closes. */
public class EnterKeyDialog extends Dialog {
    private DialogTapInterface listener;

    public EnterKeyDialog(Context context) {
        super(context);
    }

    public void show(DialogTapInterface listener) {
        this.listener = listener;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_key);
        final EditText keyInput = findViewById(R.id.dlg_key_input);
        findViewById(R.id.dlg_ok).setOnClickListener(v -> {
            dismiss();
            // trim strips surrounding whitespace, so "  ABC " is passed as "ABC" and an empty
            // field passes "".
            if (listener != null) listener.okTap(keyInput.getText().toString().trim());
        });
        findViewById(R.id.dlg_cancel).setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.cancelTap();
        });
    }
}
