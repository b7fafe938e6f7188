/*
 * Builds a DownloadService through Robolectric and registers its onBind binder with the shadow
 * application for that intent. A later bindService for the same intent then connects to that
 * binder. Each call builds a new service, and both start helpers call it before building the
 * activity.
 */
package com.zenravex.unitube;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zenravex.unitube.service.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/** The host's part that Robolectric leaves out: bindService gets the real DownloadService's binder. */
public final class Host {
    public static void bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, DownloadService.class), service.onBind(intent));
    }
}
