package com.garvatec.ble;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Whether this process holds a permission (granted at install or at run time).
 */
public class PermissionChecker {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }
}
