/*
 * Runs a small app under Robolectric and prints what the library posts for one push message. It
 * installs manifest-like meta-data, builds ExampleActivity, and lets its onCreate start foreground
 * tracking, ask for the permission and register the default channel. It then builds a
 * RemoteMessage from the push system property and passes it to createNotification. The meta-data
 * must be installed before the activity is built, because the channel registration reads
 * notification_channel_id.
 */
package com.fendetro.android.kinoanotificationmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fendetro.android.kinoanotificationmanager.FendetroNotificationChannelManager;
import com.fendetro.android.kinoanotificationmanager.FendetroNotificationManager;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: plays the app that uses the library, under Robolectric, and prints what it posts.
 * Run it with: mvn test -Dtest=Example -Dpush='{"title":"Hi","text":"There"}'
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Must equal the prefix the library reads, the same value as KEY in the tests.
     */
    private static final String KEY = "com.fendetro.android.kinoanotificationmanager.";

    /** The app's main activity: it starts the library when created. */
    public static class ExampleActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Ties foreground tracking to this activity, so a message that arrives while it is
            // resumed counts as foreground.
            FendetroNotificationManager.init(this);
            FendetroNotificationManager.askNotificationPermission(this);
            // The channel id comes from the notification_channel_id meta-data ("news"), not from
            // these arguments. Posts without a registered sound channel then go to "news".
            FendetroNotificationChannelManager.registerDefaultNotificationChannel(this, "News",
                    NotificationManager.IMPORTANCE_DEFAULT, "News of the example app");
            System.out.println("areNotificationsEnabled: " + FendetroNotificationManager.areNotificationsEnabled(this));
        }
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The meta-data that the app's manifest gives.
        Bundle metaData = new Bundle();
        metaData.putString(KEY + "main_activity_class_name", ExampleActivity.class.getName());
        metaData.putString(KEY + "notification_channel_id", "news");
        metaData.putInt(KEY + "notification_icon", android.R.drawable.ic_dialog_info);
        // The same meta-data install the tests do through appMetaData.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // setup() drives create, start and resume, so onCreate runs and the activity stays resumed
        // while the message is handled.
        Robolectric.buildActivity(ExampleActivity.class).setup();

        // What the app's Firebase messaging service does with each message that FCM delivers.
        Bundle data = new Bundle();
        // Without -Dpush the payload is a plain title and text. Other payload keys the tests use,
        // such as bannerImage, expandableImage, sound and color, can be passed the same way.
        data.putString("richPush", System.getProperty("push", "{\"title\":\"Hi\",\"text\":\"There\"}"));
        data.putString("google.sent_time", String.valueOf(System.currentTimeMillis()));
        data.putString("campaign", "example");
        // No skip_fg_notification key is set, so a valid payload is posted even though the
        // activity is in the foreground.
        boolean posted = FendetroNotificationManager.createNotification(app, new RemoteMessage(data), ExampleActivity.class);
        System.out.println("createNotification: " + posted);

        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // If createNotification returned false the shadow holds nothing and the loop prints
        // nothing.
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // picture is null unless the payload gives a readable expandableImage, and contentView
            // is null unless it gives a readable bannerImage. The colour prints as 8-digit ARGB
            // hex.
            Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("channel: " + notification.getChannelId()
                    + "\ntitle: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\ntext: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\nsmall icon: " + app.getResources().getResourceName(notification.getSmallIcon().getResId())
                    + "\nstyle: " + notification.extras.getString(Notification.EXTRA_TEMPLATE)
                    + "\nbig picture: " + (picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight())
                    + "\ncustom view: " + (notification.contentView == null ? "none"
                            : app.getResources().getResourceName(notification.contentView.getLayoutId()))
                    + "\ncolour: " + String.format("#%08X", notification.color)
                    + "\ntap opens: " + tap.getComponent().getClassName()
                    + "\ntap extras: " + tap.getExtras());
        }
    }
}
