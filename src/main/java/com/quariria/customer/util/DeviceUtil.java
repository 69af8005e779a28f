/*
 * Static helpers that report the OS release and device model, read the app's version code, version
 * name and label from the package manager, and relaunch the app through its launcher intent.
 */
package com.quariria.customer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceUtil {

    /**
     * 获取操作系统版本
     */
    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取app 版本
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the app's own package cannot be found, so callers get 0 rather than an
        // exception.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取app 版本
     */
    public static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = context.getApplicationInfo();
        String versionName;
        PackageInfo packInfo;
        try {
            // Looks up the package named in the application info, which is the running app's own
            // package.
            packInfo = pm.getPackageInfo(appInfo.packageName, 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A lookup failure returns null, so callers must handle a null version name.
            return null;
        }
        return versionName;
    }

    /**
     * 获取app 名称
     */
    public static String getAppName(Context context) {
        // loadLabel resolves the application's label resource for the current locale; the result
        // is converted to a plain String.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * 重启app
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With CLEAR_TOP, if the launcher activity is already in the task, the activities above it
        // are finished and that instance is reused instead of a new one being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * 设备型号
     */
    public static String getDeviceModel() {
        return android.os.Build.MODEL; // 手机型号
    }

}
