package com.fendetro.android.kinoanotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FendetroNotificationManagerTest {
    public static class MainActivity extends Activity {
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private Bundle metaData;

    @Before
    public void setUp() {
        metaData = new Bundle();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        metaData.putInt("com.fendetro.android.kinoanotificationmanager.notification_icon", android.R.drawable.ic_dialog_info);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("google.sent_time", "1700000000000");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void createNotificationPostsEachMessageWithItsOwnTapIntent() {
        for (String campaign : new String[]{"a", "b"}) {
            assertTrue(FendetroNotificationManager.createNotification(context,
                    message("richPush", "{\"title\":\"Hi\",\"text\":\"There\"}", "campaign", campaign), MainActivity.class));
        }

        List<Notification> notifications = posted();
        assertEquals(2, notifications.size());
        Set<String> campaigns = new HashSet<>();
        for (Notification notification : notifications) {
            assertEquals("Hi", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("There", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(1700000000000L, notification.when);
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(notification.extras.getInt("notificationId"), tap.getIntExtra("notificationId", -1));
            assertEquals(notification.extras.getString("campaign"), tap.getStringExtra("campaign"));
            assertFalse(tap.hasExtra("richPush"));
            campaigns.add(tap.getStringExtra("campaign"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), campaigns);
    }
}
