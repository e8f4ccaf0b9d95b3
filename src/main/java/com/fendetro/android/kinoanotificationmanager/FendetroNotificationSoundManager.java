/*
 * Resolves notification sounds to raw resource ids and to android.resource URIs, using -1 to mean
 * no sound. A named sound is looked up among the app's raw resources. If it is not found, the
 * resource id in the notification_sound manifest entry is used.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

public class FendetroNotificationSoundManager {
    private static final String TAG = "FendetroNotificationSoundManager";
    private static final String NOTIFICATION_SOUND = "com.fendetro.android.kinoanotificationmanager.notification_sound";

    public static int getSound(Context context, String sound)
    {
        // Null, empty or unknown names all fall through to the manifest default.
        if(sound != null && !sound.isEmpty()) {
            int soundRawId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (soundRawId != 0) {
                return soundRawId;
            }
        }

        return getDefaultSound(context);
    }

    public static int getDefaultSound(Context context)
    { try {
        // Any failure, including a missing package entry or meta-data bundle, is logged and
        // reported as -1.
        ApplicationInfo applicationInfo = FendetroUtils.getApplicationInfo(context);

        if (applicationInfo.metaData.containsKey(NOTIFICATION_SOUND)) {
            return applicationInfo.metaData.getInt(NOTIFICATION_SOUND);
        }
    } catch (Throwable e) {
        Log.d(TAG, "Error getting default sound: ", e);
    }

        // no default sound
        return -1;
    }

    public static Uri getSoundUri(Context context, int sound) {
        return Uri.parse("android.resource://"
                + context.getPackageName() + "/" + sound);
    }

}
