/*
 * Robolectric tests of the notification manager's public entry points: posting a FCM
 * RemoteMessage, foreground tracking after init, the permission request and the enabled check.
 * Each test fills the app meta-data bundle from appMetaData, builds messages whose "richPush"
 * value is JSON, posts them through createNotification, and inspects what the shadow
 * NotificationManager recorded. The checks cover the tap intent, the channel choice, the style,
 * the colour and the refusal cases. The post helper clears earlier notifications first, so a test
 * can chain several payloads and always read the newest one at index 0.
 */
package com.fendetro.android.kinoanotificationmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FendetroNotificationManagerTest {
    /**
     * Prefix of every meta-data key the library reads. It is package-visible so the channel test
     * can import it statically.
     */
    static final String KEY = "com.fendetro.android.kinoanotificationmanager.";

    /**
     * Empty activity that serves both as the tap target handed to createNotification and as the
     * lifecycle source for init.
     */
    public static class MainActivity extends Activity {
    }

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's shadow of this manager records every posted notification, which posted() reads
     * back.
     */
    private final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE);
    private Bundle metaData;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Gives the app the meta-data that its manifest would, to be filled in by the test. */
    static Bundle appMetaData(Context context) {
        Bundle metaData = new Bundle();
        // Robolectric's mutable package info lets the test swap applicationInfo.metaData. The
        // tests rely on later puts into the returned bundle being visible to the library.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        return metaData;
    }

    @Before
    public void setUp() {
        metaData = appMetaData(context);
        // Every test starts with notification_icon set to a platform drawable, and any other key
        // is added per test.
        metaData.putInt(KEY + "notification_icon", android.R.drawable.ic_dialog_info);
    }

    /**
     * Builds a message from alternating key/value strings. An odd count makes keysAndValues[i + 1]
     * throw. The sent time is fixed at 1700000000000 so a test can compare it with
     * notification.when. Example: message("richPush", "{}") yields data {google.sent_time,
     * richPush}.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle data = new Bundle();
        data.putString("google.sent_time", "1700000000000");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * True means one notification was posted. False means the message was refused and nothing was
     * posted.
     */
    private boolean create(String richPush) {
        return FendetroNotificationManager.createNotification(context, message("richPush", richPush), MainActivity.class);
    }

    /** Posts the richPush alone and returns its notification. */
    private Notification post(String richPush) {
        // Clears earlier posts so get(0) is the notification this call made. The assertTrue fails
        // the test if the payload is refused.
        notificationManager.cancelAll();
        assertTrue(create(richPush));
        return posted().get(0);
    }

    /**
     * Writes an 8x4 RGB PNG into the temporary folder and returns its file: URI. The width 8 is
     * checked later in the big picture.
     */
    private String png() throws IOException {
        File file = folder.newFile("image.png");
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    @Test
    public void createNotificationPostsEachMessageWithItsOwnTapIntent() {
        // Two messages that differ only in campaign must yield two notifications. Each must have
        // its own tap intent rather than one overwriting the other.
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
            // The tap intent carries the same notificationId as the notification's extras, plus
            // the campaign. The richPush JSON itself is not copied into it.
            assertEquals(notification.extras.getInt("notificationId"), tap.getIntExtra("notificationId", -1));
            assertEquals(notification.extras.getString("campaign"), tap.getStringExtra("campaign"));
            assertFalse(tap.hasExtra("richPush"));
            campaigns.add(tap.getStringExtra("campaign"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), campaigns);
    }

    @Test
    public void initTracksForegroundThroughTheActivityLifecycle() {
        // skip_fg_notification makes createNotification return false and post nothing while an
        // activity is in the foreground.
        metaData.putBoolean(KEY + "skip_fg_notification", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FendetroNotificationManager.init(controller.get());
        // setup() left the activity resumed, so the app counts as foreground and the message is
        // refused.
        assertFalse(create("{}"));
        assertTrue(posted().isEmpty());

        // A paused activity counts as background, so this message is posted. Resuming the activity
        // makes the next one refused again.
        controller.pause();
        assertTrue(create("{}"));
        controller.resume();
        assertFalse(create("{}"));

        // Another activity resumes before the first one stops and is destroyed.
        controller.pause();
        // The second activity resumes before the first stops and is destroyed. Stopping and
        // destroying the first must not mark the app as background, so the message is still
        // refused. Only the notification from the paused step remains.
        Robolectric.buildActivity(MainActivity.class).setup();
        controller.stop().destroy();
        assertFalse(create("{}"));
        assertEquals(1, posted().size());
    }

    @Test
    public void askNotificationPermissionRequestsOnlyWhenNotGranted() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission granted, it requests POST_NOTIFICATIONS alone with request code
        // 1.
        FendetroNotificationManager.askNotificationPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);

        // Granting on the application context applies to activities built afterwards, and for them
        // no request is made.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        FendetroNotificationManager.askNotificationPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void areNotificationsEnabledFollowsNotificationManager() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(FendetroNotificationManager.areNotificationsEnabled(activity));
        // The result follows the NotificationManager's enabled flag as set on its shadow.
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(FendetroNotificationManager.areNotificationsEnabled(activity));
    }

    @Test
    public void tapOpensTheActivityThatMetaDataNames() {
        // main_activity_class_name overrides the class passed to createNotification. The tap
        // intent names that class even though no such class is loaded.
        metaData.putString(KEY + "main_activity_class_name", "com.example.Launcher");
        Intent tap = shadowOf(post("{}").contentIntent).getSavedIntent();
        assertEquals("com.example.Launcher", tap.getComponent().getClassName());
    }

    @Test
    public void channelIsPayloadSoundThenMetaDataDefaultThenBuiltIn() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Channel order: a payload sound with a registered channel uses that channel. "horn" has
        // none, so the message falls back to FendetroDefaultId, which is created on demand. Once
        // notification_channel_id is set and registered, "news" replaces the built-in default.
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Bell", NotificationManager.IMPORTANCE_HIGH, "Bells", "bell");
        assertEquals("bell", post("{\"sound\":\"bell\"}").getChannelId());

        assertEquals("FendetroDefaultId", post("{\"sound\":\"horn\"}").getChannelId());
        assertNotNull(notificationManager.getNotificationChannel("FendetroDefaultId"));

        metaData.putString(KEY + "notification_channel_id", "news");
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", NotificationManager.IMPORTANCE_DEFAULT, "News");
        assertEquals("news", post("{\"sound\":\"horn\"}").getChannelId());
    }

    @Test
    public void silentChannelOnlyInForegroundWhenMetaDataAsks() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After init with a resumed activity the app is foreground, yet without
        // silent_fg_notification the base channel is still used.
        FendetroNotificationManager.init(controller.get());
        assertEquals("FendetroDefaultId", post("{}").getChannelId());

        // With the flag set, foreground posts go to "<channel>_silent", created at IMPORTANCE_LOW.
        // After pause the base channel is used again.
        metaData.putBoolean(KEY + "silent_fg_notification", true);
        assertEquals("FendetroDefaultId_silent", post("{}").getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, notificationManager.getNotificationChannel("FendetroDefaultId_silent").getImportance());

        controller.pause();
        assertEquals("FendetroDefaultId", post("{}").getChannelId());
    }

    @Test
    public void styleIsBannerThenBigPictureElseRegular() throws IOException {
        String png = png();
        // bannerImage wins: the notification gets the one_image_layout custom view, and its image
        // view holds the loaded bitmap.
        RemoteViews banner = post("{\"bannerImage\":\"" + png + "\"}").contentView;
        assertEquals(R.layout.one_image_layout, banner.getLayoutId());
        ImageView image = banner.apply(context, new FrameLayout(context)).findViewById(R.id.image);
        assertNotNull(image.getDrawable());

        // If the banner file can't be read, neither a custom view nor a big picture is set, so the
        // notification falls back to the regular style.
        Notification unreadableBanner = post("{\"bannerImage\":\"file:/no/such/image.png\"}");
        assertNull(unreadableBanner.contentView);
        assertNull(unreadableBanner.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));

        // expandableImage gives a big-picture style carrying the decoded 8-pixel-wide bitmap and
        // no custom view.
        Notification expandable = post("{\"expandableImage\":\"" + png + "\"}");
        assertNull(expandable.contentView);
        assertEquals(8, expandable.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class).getWidth());

        Notification regular = post("{}");
        assertNull(regular.contentView);
        assertNull(regular.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
    }

    @Test
    public void colourIsPayloadThenDefaultTint() {
        // "#80FF0000" has alpha 0x80, yet the colour is 0xFFFF0000, so the alpha is forced opaque.
        // The payload colour "#00FF00" comes first and becomes 0xFF00FF00.
        metaData.putString(KEY + "default_tint_color", "#80FF0000");
        assertEquals(0xFF00FF00, post("{\"color\":\"#00FF00\"}").color);
        assertEquals(0xFFFF0000, post("{}").color);

        // An unparsable tint is ignored without an error, leaving COLOR_DEFAULT.
        metaData.putString(KEY + "default_tint_color", "#GG0000");
        assertEquals(Notification.COLOR_DEFAULT, post("{}").color);
    }

    @Test
    public void createNotificationRefusesMessagesWithoutRichPushJson() {
        // A message with no data, a message without a richPush key and a richPush that isn't JSON
        // are all refused, and nothing is posted.
        assertFalse(FendetroNotificationManager.createNotification(context, message(), MainActivity.class));
        assertFalse(FendetroNotificationManager.createNotification(context, message("campaign", "a"), MainActivity.class));
        assertFalse(create("not json"));
        assertTrue(posted().isEmpty());
    }
}
