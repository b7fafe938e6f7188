/*
 * Tracks which activities are started so the app can tell when it comes to the foreground and when
 * it goes to the background. onCreate first hands the application to Utils and the two singleton
 * managers, then registers lifecycle callbacks. A start that finds the set empty sends FORE_GROUND
 * before the activity is added. A stop or a destroy removes the activity through gone, and the
 * share flag is cleared only when the last started activity leaves.
 */
package com.zenravex.unitube;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LibraryUpdateManager;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Hands itself to the app-wide helpers and tells FORE_GROUND, with the activity, each time the app
 * comes to the foreground (its first started activity).
 */
public class App extends Application {
    /**
     * Activities started and not yet stopped or destroyed, so an empty set means the app is in the
     * background. Because it is a set, an activity counts once however often it starts: start main
     * (empty, FORE_GROUND sent, size 1), start another (size 2, no event).
     */
    private final Set<Activity> started = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The helpers get the application before registering callbacks, so they are set before any
        // activity can start.
        Utils.setApplication(this);
        TinyDownloadManager.getInstance().setApplication(this);
        LibraryUpdateManager.getInstance().setApplicaiton(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // A skipped activity is never added, so its later stop or destroy finds nothing to
                // remove in gone and changes nothing.
                if (activity.isFinishing()) return; // e.g. ShareActivity, gone at once
                if (started.isEmpty()) {
                    ObservableManager.newInstance().notify(EventName.FORE_GROUND, activity);
                }
                started.add(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                gone(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A destroy after a stop calls gone again, but remove then returns false and the
                // flag is left alone.
                gone(activity);
            }
        });
    }

    /**
     * Clears the flag only when this call removed the activity and left the set empty, so the flag
     * clears once on each move to the background.
     */
    private void gone(Activity activity) {
        // In the background: a start by a share is over.
        if (started.remove(activity) && started.isEmpty()) {
            Utils.isActiveByShare = false;
        }
    }
}
