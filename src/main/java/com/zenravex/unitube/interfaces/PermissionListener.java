package com.zenravex.unitube.interfaces;

import java.util.List;

/**
 * Result of a runtime permission request. onGranted() means every permission asked for is held;
 * after a partial grant onDenied gets the refused ones and onGranted(list) the accepted ones.
 */
public interface PermissionListener {
    void onGranted();

    void onGranted(List<String> grantedPermission);

    void onDenied(List<String> deniedPermission);
}
