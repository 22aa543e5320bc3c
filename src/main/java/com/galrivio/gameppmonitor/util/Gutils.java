/*
 * Reads this app's versionName from the package manager, and returns an empty string if the app's
 * own package info is not found.
 */
package com.galrivio.gameppmonitor.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Gutils {
    /**
     * The manifest's versionName.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
