/*
 * Static helpers that read this app's manifest meta-data and fetch the system NotificationManager.
 * The meta-data readers catch every error and return null or false. To callers, a missing key, a
 * missing bundle and a failed lookup all look the same.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class FendetroUtils {
    private static final String TAG = "FendetroUtils";

    /**
     * GET_META_DATA is needed for metaData to be filled in. Throws NameNotFoundException, which
     * callers must handle.
     */
    public static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null for an absent key or any error; a key whose value is not a string also yields
     * null from Bundle.getString.
     */
    public static String getMetaDataStringValue(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = getApplicationInfo(context);
            if (applicationInfo.metaData.containsKey(key)) {
                return applicationInfo.metaData.getString(key);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Error getting meta data value for key: " + key, e);
        }
        // no default
        return null;
    }


    /**
     * Absent keys, non-boolean values and errors all read as false, so every flag read through
     * here stays off unless set to true.
     */
    public static boolean getMetaDataBoolValue(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = getApplicationInfo(context);
            if (applicationInfo.metaData.containsKey(key)) {
                return applicationInfo.metaData.getBoolean(key, false);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Error getting meta data value for key: " + key, e);
        }
        // no default
        return false;
    }


    /**
     * Asks the platform for this process's importance; only IMPORTANCE_FOREGROUND counts as being
     * in the foreground.
     */
    private boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo =
                new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);

        return runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
