package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import com.zenravex.unitube.R;

/** An indeterminate spinner shown while a request runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
    }

    // Tools.hideLoading hides it and drops it: dismiss, so its window is not left behind.
    @Override
    public void hide() {
        dismiss();
    }
}
