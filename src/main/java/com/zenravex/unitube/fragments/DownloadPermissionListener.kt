/*
 * Starts a download of the given URL through TinyDownloadManager once storage permission is
 * granted; a denial only shows a toast asking the user to grant and retry.
 */
package com.zenravex.unitube.fragments

import com.zenravex.unitube.interfaces.PermissionListener
import com.zenravex.unitube.tools.TinyDownloadManager
import com.zenravex.unitube.tools.Utils

class DownloadPermissionListener(private val url:String) : PermissionListener {
    override fun onGranted() {
        TinyDownloadManager.getInstance().startDownload(url, null, false)
    }

    override fun onDenied(deniedPermission: List<String>) {
        Utils.showToast("grant storage permission and retry")
    }

    override fun onGranted(grantedPermission: List<String>) {

    }
}
