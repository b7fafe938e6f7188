package com.zenravex.unitube;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.Utils;

/**
 * Share target for text (ACTION_SEND): hands the text with its URL to the main screen and closes.
 * A running main screen is brought to the front and told through SHARE_URL_FROM_OTHER; otherwise
 * it starts and finds the text in shareUrl and (unless the app's files are loaded) the "shareurl"
 * extra.
 */
public class ShareActivity extends Activity {
    public static String shareUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (Intent.ACTION_SEND.equals(intent.getAction()) && text != null) {
            // This start must not also prompt for the clipboard.
            Utils.isActiveByShare = true;
            Intent main = new Intent(this, BottomNavigationViewActivity.class);
            boolean running = Tools.activity != null && !Tools.activity.isDestroyed();
            if (running) {
                main.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } else {
                // The web page takes shareUrl when it opens after the files are loaded; the extra
                // is handed over once they are, whichever comes first (each clears shareUrl).
                shareUrl = text;
                if (!Utils.isLoadAsset) main.putExtra("shareurl", text);
            }
            startActivity(main);
            if (running) {
                ObservableManager.newInstance().notify(EventName.SHARE_URL_FROM_OTHER, text);
            }
        }
        finish();
    }
}
