/*
 * Robolectric tests of JPushNotificationManager: its set-up, alias and tag calls, notification
 * clearing, and the case with no app key. Results are read back from the log lines the manager
 * writes under its class-named tag, which ShadowLog captures.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JPushNotificationManagerTest {
    private MainActivity activity;

    @Before
    public void start() {
        // These static flags survive between tests, so they are reset before the activity is
        // built.
        JPushNotificationManager.mInited = false;
        JPushNotificationManager.mOk = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<String> logs() {
        return ShadowLog.getLogsForTag("JPushNotificationManager").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void setsUpAndReachesThePushCallbacks() throws Exception {
        JPushNotificationManager push = new JPushNotificationManager(activity);
        push.registerActivity(activity);
        push.onResume();
        assertTrue(push.setAlias("player7"));
        // Of the comma-separated entries, only b and c are expected to remain. The entry with a
        // leading space, the empty one, the 41-character one and d-e are all dropped.
        assertTrue(push.setTags(" a,b,,c,toolong_toolong_toolong_toolong_toolong_x,d-e"));
        // Waiting for the setTags result line is expected to also cover the setAlias line checked
        // next.
        StandIn.await(() -> logs().stream().anyMatch(m -> m.startsWith("setTags result")));
        assertTrue(logs().contains("setAlias result: 0 alias: player7"));
        assertTrue(logs().toString(), logs().contains("setTags result: 0 tags: [b, c]"));
        push.onPause();
        push.unregisterActivity(activity);

        android.app.NotificationManager system =
                (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted straight to the system service so that cancelAllNotifications
        // has something to remove.
        system.notify(1, new Notification.Builder(activity).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(system).size());
        push.cancelAllNotifications();
        assertEquals(0, shadowOf(system).size());
    }

    @Test
    public void withoutAnAppKeyEveryCallReturnsFalse() throws Exception {
        // Removing JPUSH_APPKEY from the package meta-data before construction makes both calls
        // return false.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.remove("JPUSH_APPKEY");
        JPushNotificationManager push = new JPushNotificationManager(activity);
        assertFalse(push.setAlias("x"));
        assertFalse(push.setTags("a"));
    }
}
