/*
 * Robolectric tests that check the channel helper against the real NotificationManager of a built
 * activity. Each test writes keys into the meta-data bundle that setUp installs, calls a static
 * helper, then reads channels back by id. The helpers read the meta-data at call time, so a key
 * must be put before the call it should affect. The first test shows this: the same call creates
 * nothing before the key is set and a channel after.
 */
package com.fendetro.android.kinoanotificationmanager;

import static com.fendetro.android.kinoanotificationmanager.FendetroNotificationManagerTest.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FendetroNotificationChannelManagerTest {
    private Activity activity;
    private NotificationManager notificationManager;
    /**
     * The live bundle installed as the app's manifest meta-data. A put made by a test is seen by
     * later helper calls without reinstalling it.
     */
    private Bundle metaData;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Replaces the package's meta-data with a fresh, empty bundle, so every test starts with
        // no library keys set.
        metaData = FendetroNotificationManagerTest.appMetaData(activity);
    }

    @Test
    public void registerDefaultNotificationChannelCreatesTheMetaDataChannel() {
        // With no notification_channel_id key the call creates no channel at all, as the next line
        // checks.
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", NotificationManager.IMPORTANCE_HIGH, "Daily news");
        assertTrue(notificationManager.getNotificationChannels().isEmpty());

        metaData.putString(KEY + "notification_channel_id", "news");
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", NotificationManager.IMPORTANCE_HIGH, "Daily news");
        NotificationChannel channel = notificationManager.getNotificationChannel("news");
        assertEquals("News", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("Daily news", channel.getDescription());
    }

    @Test
    public void registerSoundNotificationChannelIsNamedAfterTheSound() {
        metaData.putInt(KEY + "notification_sound", 42);
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Bell", NotificationManager.IMPORTANCE_HIGH, "Bells", "bell");
        NotificationChannel channel = notificationManager.getNotificationChannel("bell");
        assertEquals("Bell", channel.getName().toString());
        assertEquals("android.resource://" + activity.getPackageName() + "/42", channel.getSound().toString());
    }

    @Test
    public void deleteNotificationChannelDeletesItsSilentTwin() {
        // With silent_fg_notification set, registering a sound channel also creates "<id>_silent"
        // at IMPORTANCE_LOW. Deleting by the base id then removes both channels.
        metaData.putBoolean(KEY + "silent_fg_notification", true);
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Bell", NotificationManager.IMPORTANCE_HIGH, "Bells", "bell");
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("bell_silent").getImportance());

        FendetroNotificationChannelManager.deleteNotificationChannel(activity, "bell");
        assertNull(notificationManager.getNotificationChannel("bell"));
        assertNull(notificationManager.getNotificationChannel("bell_silent"));
    }

    @Test
    public void deleteDefaultNotificationChannelDeletesTheMetaDataChannel() {
        metaData.putString(KEY + "notification_channel_id", "news");
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", NotificationManager.IMPORTANCE_HIGH, "Daily news");
        assertNotNull(notificationManager.getNotificationChannel("news"));

        // Takes no id: it finds the channel through the notification_channel_id key, so that key
        // must still be set when it is called.
        FendetroNotificationChannelManager.deleteDefaultNotificationChannel(activity);
        assertNull(notificationManager.getNotificationChannel("news"));
    }
}
