/*
 * Creates, looks up and deletes Android notification channels; every method returns early below
 * API 26, where channels do not exist. When the silent_fg_notification manifest flag is set,
 * channels come in pairs: a normal channel and a low-importance twin whose id ends in "_silent",
 * which is picked while the app is in the foreground. getChannelId maps a message's sound name to
 * a channel id. It tries the sound-named channel, then the manifest default channel, then a
 * built-in channel that it registers on demand.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

public class FendetroNotificationChannelManager {
    private static final String TAG = "FendetroNotificationChannelManager";

    /**
     * Name and description of the built-in fallback channel; CHANNEL_ID below is its id.
     */
    private static final String CHANNEL_ID_INFO = "Default";
    private static final String CHANNEL_ID = "FendetroDefaultId";
    /**
     * Suffix that turns any channel id into the id of its low-importance silent twin, e.g. "ding"
     * becomes "ding_silent".
     */
    private static final String SILENT = "_silent";

    /**
     * Manifest meta-data keys: the app's default channel id, and the boolean that turns on the
     * silent twins.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.fendetro.android.kinoanotificationmanager.notification_channel_id";
    private static final String SILENT_FOREGROUND_NOTIFICATION = "com.fendetro.android.kinoanotificationmanager.silent_fg_notification";


    /**
     * Returns the first id that names an existing channel, trying the given sound name, then the
     * manifest default, then the built-in id, which it registers first. Example with the silent
     * flag on, the app in the foreground and sound "ding": it checks "ding_silent", then the
     * manifest id plus "_silent", and otherwise registers both built-in channels and returns
     * "FendetroDefaultId_silent". Returns null below API 26.
     */
    public static String getChannelId(Context context, String channelId, boolean isForeground) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(context, SILENT_FOREGROUND_NOTIFICATION);

        if(needSilentForegroundNotification && isForeground) {
            channelId += SILENT;
        }

        if (isChannelExist(context, channelId)) {
            return channelId;
        }

        // From here the sound-based id is dropped in favour of the manifest default channel id.
        channelId = FendetroUtils.getMetaDataStringValue(context, NOTIFICATION_CHANNEL_ID);

        if(needSilentForegroundNotification && isForeground) {
            channelId += SILENT;
        }

        if (isChannelExist(context, channelId)) {
            return channelId;
        }

        // The built-in channels are created only when nothing else matched; a repeat call creates
        // nothing new because registerNotificationChannelInternal skips ids that already exist.
        registerDefaultNotificationChannel(context);

        if(needSilentForegroundNotification && isForeground) {
            return CHANNEL_ID + SILENT;
        }
        else {
            return CHANNEL_ID;
        }
    }

    private static boolean isChannelExist(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return false;
        }
        // Null or empty ids count as missing, so callers can pass unresolved meta-data or an empty
        // sound name without a platform lookup.
        return channelId != null && !channelId.isEmpty()
                && FendetroUtils.getNotificationManager(context).getNotificationChannel(channelId) != null;
    }

    /**
     * The channel id is the manifest default id. Nothing is registered when that meta-data key is
     * absent. The silent twin uses low importance and passes -1 for sound.
     */
    public static void registerDefaultNotificationChannel(Activity activity, String channelName, int importance, String description) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = activity.getApplicationContext();
        // The manifest notification_sound resource id, or -1 when none is set, which leaves the
        // channel without a custom sound.
        int defaultSound = FendetroNotificationSoundManager.getDefaultSound(context);
        String defaultChannelId = FendetroUtils.getMetaDataStringValue(context, NOTIFICATION_CHANNEL_ID);

        if (defaultChannelId != null) {
            registerNotificationChannelInternal(context, defaultChannelId, channelName, importance, description, defaultSound);
        }

        boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(context, SILENT_FOREGROUND_NOTIFICATION);
        if (needSilentForegroundNotification && defaultChannelId != null) {
            registerNotificationChannelInternal(context, defaultChannelId + SILENT, channelName, NotificationManager.IMPORTANCE_LOW, description, -1);
        }
    }

    /**
     * The sound name doubles as the channel id. A message whose sound is "x" therefore resolves to
     * this channel in getChannelId.
     */
    public static void registerSoundNotificationChannel(Activity activity, String channelName, int importance, String description, String sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        Context context = activity.getApplicationContext();
        // If the name is not a raw resource, getSound falls back to the manifest default sound, so
        // the channel may end up with the default sound or none.
        int soundForChannel = FendetroNotificationSoundManager.getSound(context, sound);
        registerNotificationChannelInternal(context, sound, channelName, importance, description, soundForChannel);

        boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(context, SILENT_FOREGROUND_NOTIFICATION);
        if (needSilentForegroundNotification) {
            registerNotificationChannelInternal(context, sound + SILENT, channelName, NotificationManager.IMPORTANCE_LOW, description, -1);
        }

    }

    /**
     * Deletes the channel and, when the silent flag is on, its "_silent" twin; null or empty ids
     * are ignored.
     */
    public static void deleteNotificationChannel(Activity activity, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        if (channelId != null && !channelId.isEmpty()) {
            NotificationManager mNotificationManager = FendetroUtils.getNotificationManager(activity.getApplicationContext());
            mNotificationManager.deleteNotificationChannel(channelId);

            boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(activity.getApplicationContext(), SILENT_FOREGROUND_NOTIFICATION);
            if (needSilentForegroundNotification) {
                mNotificationManager.deleteNotificationChannel(channelId + SILENT);
            }

        }
    }

    public static void deleteDefaultNotificationChannel(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Only the manifest default channel and its twin are deleted; the built-in
        // FendetroDefaultId channel stays.
        String defaultChannel = FendetroUtils.getMetaDataStringValue(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        if (defaultChannel != null) {
            NotificationManager mNotificationManager = FendetroUtils.getNotificationManager(activity.getApplicationContext());
            mNotificationManager.deleteNotificationChannel(defaultChannel);

            boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(activity.getApplicationContext(), SILENT_FOREGROUND_NOTIFICATION);
            if (needSilentForegroundNotification) {
                mNotificationManager.deleteNotificationChannel(defaultChannel + SILENT);
            }
        }
    }

    /**
     * Registers the built-in fallback channel with high importance and no custom sound, plus its
     * low-importance twin when the silent flag is on.
     */
    private static void registerDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        registerNotificationChannelInternal(context, CHANNEL_ID, CHANNEL_ID_INFO, NotificationManager.IMPORTANCE_HIGH, CHANNEL_ID_INFO, -1);

        boolean needSilentForegroundNotification = FendetroUtils.getMetaDataBoolValue(context, SILENT_FOREGROUND_NOTIFICATION);
        if (needSilentForegroundNotification) {
            registerNotificationChannelInternal(context, CHANNEL_ID + SILENT, CHANNEL_ID_INFO, NotificationManager.IMPORTANCE_LOW, CHANNEL_ID_INFO, -1);
        }
    }

    private static void registerNotificationChannelInternal(Context context, String channelId, String channelName, int importance, String description, int sound) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // An existing id returns early, so a new name, importance or sound never reaches an
        // existing channel; delete the channel first to change them.
        if (isChannelExist(context, channelId)) {
            return;
        }

        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.setDescription(description);

        // -1 is the no-sound marker from FendetroNotificationSoundManager. The channel then keeps the
        // platform default sound.
        if (sound != -1) {
            // Marks the custom sound as a notification sonification when it is attached to the
            // channel together with its URI.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(FendetroNotificationSoundManager.getSoundUri(context, sound), audioAttributes);
        }

        NotificationManager mNotificationManager = FendetroUtils.getNotificationManager(context);
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

}
