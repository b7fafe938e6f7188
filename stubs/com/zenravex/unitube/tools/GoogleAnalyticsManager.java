// Stand-in for the app's Google Analytics wrapper, whose library is not served: analytics are not
// rebuilt here, so init records nothing.
package com.zenravex.unitube.tools;

import android.content.Context;

public class GoogleAnalyticsManager {
    private static GoogleAnalyticsManager instance;

    public static GoogleAnalyticsManager getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsManager();
        }
        return instance;
    }

    public void init(Context context) {
    }
}
