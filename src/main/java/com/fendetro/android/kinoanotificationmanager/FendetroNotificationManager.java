/*
 * Turns an FCM data message into a posted notification. createNotification reads the JSON in the
 * "richPush" field into a FendetroNotificationModel and copies every other data field into extras.
 * It then asks the channel manager for a channel, picks a banner, expandable or regular style, and
 * applies sound and tint. It posts the notification with a PendingIntent that opens the main
 * activity with those extras. One static FendetroForegroundTracker, registered by init, supplies
 * the foreground state that both skips notifications and selects the silent channel; before init
 * it reports background.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Builds and posts a notification from an FCM data message whose "richPush" field holds the JSON
 * of a FendetroNotificationModel.
 */
public class FendetroNotificationManager {

    public static final String TAG = "FendetroNotificationManager";
    /**
     * Request code passed to requestPermissions; the result returns to the activity's
     * onRequestPermissionsResult with this code.
     */
    private static final int REQUEST_PERMISSION_POST_NOTIFICATIONS = 1;
    /**
     * Extras key under which the generated notification id is handed to the activity opened on
     * tap.
     */
    public static String KEY_NOTIFICATION_ID = "notificationId";
    private static final String RICH_PUSH = "richPush";
    private static final Gson gson = new Gson();
    /**
     * Manifest meta-data keys: the small-icon resource, the activity class to open, the fallback
     * tint colour, and the flag that drops notifications while in the foreground.
     */
    private static final String NOTIFICATION_ICON = "com.fendetro.android.kinoanotificationmanager.notification_icon";
    private static final String MAIN_ACTIVITY_CLASS_NAME = "com.fendetro.android.kinoanotificationmanager.main_activity_class_name";
    private static final String DEFAULT_TINT_COLOR = "com.fendetro.android.kinoanotificationmanager.default_tint_color";
    private static final String SKIP_FOREGROUND_NOTIFICATION = "com.fendetro.android.kinoanotificationmanager.skip_fg_notification";
    private static final FendetroForegroundTracker tracker = new FendetroForegroundTracker();

    /**
     * Registers the tracker with the Application and marks the app as in the foreground at once,
     * because the calling activity is already running.
     */
    public static void init(Activity activity) {
        Context context = activity.getApplicationContext();
        if (context instanceof Application) {
            tracker.register((Application) context);
        } else {
            tracker.register((Application) context.getApplicationContext());
        }
    }

    private static boolean isAppInForeground() {
        return tracker.isAppInForeground();
    }

    public static void askNotificationPermission(Activity activity) {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // For permissions that you request at runtime, you should always
                // provide a way for the user to disable the feature that requires
                // those permissions.
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Reports whether the user allows this app's notifications at all; individual channels are not
     * checked.
     */
    public static boolean areNotificationsEnabled(Activity activity) {
        NotificationManager notificationManager = FendetroUtils.getNotificationManager(activity.getApplicationContext());
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Returns true only when a notification was posted. It returns false for the foreground skip,
     * an empty data map, a missing richPush field, or any exception while parsing, building or
     * posting. activityClass is opened on tap unless the manifest names another activity.
     */
    public static boolean createNotification(Context context, RemoteMessage remoteMessage, Class<?> activityClass) {
        try {
            // skip the notification if configured to do so while the app is in foreground
            boolean skipNotificationIfAppInForeground = FendetroUtils.getMetaDataBoolValue(context, SKIP_FOREGROUND_NOTIFICATION);
            if (skipNotificationIfAppInForeground && isAppInForeground()) {
                Log.d(TAG, "Skipping foreground notification.");
                return false;
            }

            if (remoteMessage.getData().size() <= 0) {
                return false;
            }

            Bundle extras = new Bundle();
            Map<String, String> data = remoteMessage.getData();
            // Every data field except richPush is copied into extras, which go both onto the
            // notification and onto the tap intent.
            data.entrySet().stream()
                    .filter(p -> !RICH_PUSH.equals(p.getKey()))
                    .forEach(p -> {
                        extras.putString(p.getKey(), p.getValue());
                    });

            String rawRichPushModel = data.get(RICH_PUSH);

            if (rawRichPushModel == null) {
                // if richPush is not set, we do not create notification
                return false;
            }

            Log.d(TAG, "Raw rich push: " + rawRichPushModel);

            // parse json model to fendetro notification model
            FendetroNotificationModel notificationModel = gson.fromJson(rawRichPushModel, FendetroNotificationModel.class);
            // The same id serves as the notification id and as the PendingIntent request code, so
            // each notification gets its own intent carrying its own extras.
            int notificationId = generateNotificationId();

            extras.putInt(KEY_NOTIFICATION_ID, notificationId);

            ApplicationInfo applicationInfo = FendetroUtils.getApplicationInfo(context);

            NotificationManager notificationManager = FendetroUtils.getNotificationManager(context);
            // The foreground state here selects the "_silent" channel twin when that manifest flag
            // is on.
            String channelId = FendetroNotificationChannelManager.getChannelId(context, notificationModel.getSound(), isAppInForeground());

            Log.d(TAG, "Channel id:" + channelId);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

            builder.setSmallIcon(getIcon(context, applicationInfo, notificationModel.getIcon()))
                    .setContentTitle(notificationModel.getTitle())
                    .setContentText(notificationModel.getText());

            // at first we try to create banner notification
            boolean success = false;
            boolean create = false;
            // Banner wins over expandable when both images are set; a failed banner falls back to
            // the regular style, not to expandable.
            if (notificationModel.IsBannerNotification()) {
                success = createBannerNotification(context, builder, notificationModel);
                // if banner view not created successfully, create regular
                create = !success;
            } else if (notificationModel.IsExpandableNotification()) { // otherwise, if an expandable image is set, create expandable
                success = createExpandableNotification(builder, notificationModel);
                // if expandable view not created successfully, create regular
                create = !success;
            }

            // if regular or failed to create banner or expandable
            if (notificationModel.IsRegularNotification() || create) {
                // create regular notification with image
                createRegularNotification(builder, notificationModel);
            }

            // if we have custom sound in notification, override default notification sound
            int sound = FendetroNotificationSoundManager.getSound(context, notificationModel.getSound());
            // The builder's sound applies on platforms without channels; with channels, the
            // channel's own sound is used.
            if (sound != -1) {
                builder.setSound(FendetroNotificationSoundManager.getSoundUri(context, sound));
            }

            // set color
            if (notificationModel.HasColor()) {
                builder.setColor(notificationModel.getColorInt());
            } else {
                String defaultTintColor = FendetroUtils.getMetaDataStringValue(context, DEFAULT_TINT_COLOR);
                if (defaultTintColor != null && !defaultTintColor.isEmpty()) {
                    try {
                        // substring(1) drops the leading character, normally "#". Parsing as a
                        // long lets 8-digit ARGB values above 0x7FFFFFFF be read, and the cast
                        // keeps the low 32 bits: "#FFFF0000" gives 4294901760, then -65536, which
                        // is opaque red.
                        int color = (int) Long.parseLong(defaultTintColor.substring(1), 16);
                        builder.setColor(color);
                    } catch (Throwable e) {
                        Log.d(TAG, "Cannot parse color to int: " + defaultTintColor, e);
                    }
                }
            }

            // open main activity intent
            String mainActivityClassName = getActivityClassName(applicationInfo, activityClass);
            // makeMainActivity targets the named component with the MAIN action and LAUNCHER
            // category.
            Intent newIntent = Intent.makeMainActivity(new ComponentName(context, mainActivityClassName)).putExtras(extras);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31 on; FLAG_UPDATE_CURRENT
            // replaces the extras if a PendingIntent with the same request code already exists.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(context, notificationId, newIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Add information to builder
            builder
                    .setExtras(extras)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setWhen(remoteMessage.getSentTime());

            // notificationId is a unique int for each notification
            Log.d(TAG, "createNotification: success");
            notificationManager.notify(notificationId, builder.build());
            return true;
        } catch (Throwable e) {
            // Catching Throwable turns any failure, such as malformed JSON or a bad colour string
            // in the model, into a false return instead of propagating it to the caller.
            Log.d(TAG, "Error parsing FCM message", e);
            return false;
        }
    }

    /**
     * Downloads and decodes an image synchronously, blocking the calling thread. Null or empty
     * URLs return null without network access, and decodeStream also returns null for data it
     * cannot decode.
     */
    private static Bitmap getImage(String imageUrl) throws IOException {
        if (imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        try (InputStream stream = new URL(imageUrl).openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    private static int getIcon(Context context, ApplicationInfo applicationInfo, String icon) {

        if (icon != null && !icon.isEmpty()) {
            // getIdentifier returns 0 when no drawable has that name, which passes the lookup on
            // to the manifest icon and then to the app icon.
            int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if (id != 0) {
                return id;
            }
        }

        if (applicationInfo.metaData.containsKey(NOTIFICATION_ICON)) {
            return applicationInfo.metaData.getInt(NOTIFICATION_ICON);
        }
        // default app icon
        return applicationInfo.icon;
    }

    /**
     * Puts the downloaded banner image alone into the custom one_image_layout content view.
     * Returns false when there is no image or an exception occurs, and createNotification then
     * falls back to the regular style.
     */
    private static boolean createBannerNotification(Context context, NotificationCompat.Builder builder, FendetroNotificationModel notificationModel) {
        try {
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.one_image_layout);
            Bitmap image = getImage(notificationModel.getBannerImage());
            if (image == null) {
                Log.d(TAG, "Error creating banner notification. bannerImage is null.");
                return false;
            }
            view.setImageViewBitmap(R.id.image, image);
            builder.setCustomContentView(view);
            Log.d(TAG, "Banner notification is created.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating banner notification.", e);
        }
        return false;
    }

    /**
     * Shows image as the large icon and expandableImage as the expanded big picture. Only an
     * exception makes it return false; images that are absent or fail to decode are passed on as
     * null.
     */
    private static boolean createExpandableNotification(NotificationCompat.Builder builder, FendetroNotificationModel notificationModel) {
        try {

            Bitmap icon = getImage(notificationModel.getImage());
            Bitmap expandableIcon = getImage(notificationModel.getExpandableImage());

            builder.setLargeIcon(icon).
                    setStyle(
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(expandableIcon)
                                    .bigLargeIcon(icon)
                    );
            Log.d(TAG, "Expandable notification is created.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating expandable notification.", e);
        }
        return false;
    }

    /**
     * Uses one image as both the collapsed large icon and the expanded picture; bigLargeIcon(null)
     * hides the large icon when expanded so the picture is not shown twice. Errors are only
     * logged, and the notification is then posted without an image.
     */
    private static void createRegularNotification(NotificationCompat.Builder builder, FendetroNotificationModel notificationModel) {
        try {
            Bitmap icon = getImage(notificationModel.getImage());
            builder.setLargeIcon(icon).
                    setStyle(
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(icon)
                                    .bigLargeIcon((Bitmap) null)
                    );
            Log.d(TAG, "Image notification is created.");
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification with image.", e);
        }
    }

    /**
     * The manifest value takes precedence over the activityClass argument.
     */
    private static String getActivityClassName(ApplicationInfo applicationInfo, Class<?> activityClass) {
        if (applicationInfo.metaData.containsKey(MAIN_ACTIVITY_CLASS_NAME)) {
            return applicationInfo.metaData.getString(MAIN_ACTIVITY_CLASS_NAME);
        }
        // default app class name
        return activityClass.getName();
    }

    /**
     * On API 26 and above it hashes the current time formatted to microseconds and adds 0 to
     * 10000. LocalDateTime needs API 26, so older platforms pick a random nine-digit number
     * instead.
     */
    private static int generateNotificationId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmssSSSSSS");
            return Math.abs(LocalDateTime.now().format(formatter).hashCode()) + getRandomInt(0, 10000);
        } else {
            return getRandomInt(100000000, 999999999);
        }
    }

    /**
     * Inclusive on both ends: Math.random() lies in [0, 1), so the product truncates to 0 through
     * max-min. For 0 and 10000 that gives 10001 possible values.
     */
    private static int getRandomInt(int min, int max) {
        return (int) ((Math.random() * ((max - min) + 1)) + min);
    }

}
