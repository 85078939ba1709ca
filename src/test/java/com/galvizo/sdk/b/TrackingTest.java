/*
 * Robolectric tests of configuration refresh under different network types and ages of the stored
 * timestamp, of the log switch, and of one request per tracking ping. Each test starts StandIn,
 * zeroes the static fields of d and sets a connected Wi-Fi network. It then writes a stored copy
 * or ages lastUpdateTime before k.a runs. Finally it checks what ends up in d.a, d.b and d.g and
 * in the stored text. The order inside each test matters, because the stored values and the d
 * fields outlive a single call.
 */
package com.galvizo.sdk.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galvizo.sdk.api.GalvizoSdk;
import com.galvizo.sdk.api.d;
import com.miaozhen.mzmonitor.MZMonitor;
import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Every k.a call uses this address except the last one in the mobile test, which asks for a
     * path that is not served.
     */
    private static final String CONFIG_URL = StandIn.BASE + "/galvizo/sdkconfig.xml";
    /**
     * 24 × 60 × 60 × 1000 milliseconds is one day. The ages below are multiples of it, some plus a
     * second so they land just past a boundary.
     */
    private static final long DAY = 86400000L;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        StandIn.start();
        // The d fields are static and outlive a test, so they are zeroed first; otherwise a value
        // left by an earlier test could satisfy an assertion.
        d.a = d.b = d.g = 0;
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Makes the shadow ConnectivityManager report a connected active network of the given type;
     * reset() passes Wi-Fi.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Stores a lastUpdateTime that many milliseconds in the past: 0 means now, and 2 * DAY means
     * two days ago.
     */
    private void lastUpdate(long ago) {
        l.a(context, "com.galvizo.sdk.other", "lastUpdateTime", System.currentTimeMillis() - ago);
    }

    @Test
    public void freshWithNothingStoredReadsTheAsset() {
        lastUpdate(0);
        k.a(context, CONFIG_URL);
        // With a fresh timestamp on Wi-Fi, the test expects 20, 60 and 60000, and a single entry
        // in the list from k.b.
        assertEquals(20, d.a);
        assertEquals(60, d.b);
        assertEquals(60000, d.g);
        assertEquals(1, k.b(context).b.size());
    }

    @Test
    public void staleOnWifiFetchesStoresAndApplies() {
        lastUpdate(DAY + 1000);
        k.a(context, CONFIG_URL);
        // When the timestamp is a day and a second old on Wi-Fi, the values become 50, 30 and
        // 15000, and the fetched text is stored under sdkConfigKey.
        assertEquals(50, d.a);
        assertEquals(30, d.b);
        assertEquals(15000, d.g);
        assertTrue(l.a(context, "com.galvizo.sdk.sdkconfig", "sdkConfigKey").contains("<length>50</length>"));
        // The rewritten timestamp must fall within the last minute, which shows it was set during
        // this call.
        assertTrue(System.currentTimeMillis() - l.b(context, "com.galvizo.sdk.other", "lastUpdateTime") < 60000);
        assertEquals(2, k.b(context).b.size());
    }

    @Test
    public void mobileWaitsThreeDaysAndAFailedFetchFallsBackToTheStoredCopy() {
        // A stored copy is seeded before any call, so that the first k.a has something other than
        // the defaults to apply.
        l.a(context, "com.galvizo.sdk.sdkconfig", "sdkConfigKey",
                "<config><offlineCache><length>7</length><timeSegment>0</timeSegment><timeout>2</timeout>"
                        + "</offlineCache><companies><company domain=\"a\"/></companies></config>");
        network(ConnectivityManager.TYPE_MOBILE);
        lastUpdate(2 * DAY);
        k.a(context, CONFIG_URL);
        // Two days old on mobile keeps the stored copy: its length 7 appears, and its timeout of 2
        // shows up as 2000.
        assertEquals(7, d.a);
        assertEquals(0, d.b); // a time segment of 0 is not applied
        assertEquals(2000, d.g);

        lastUpdate(3 * DAY + 1000);
        k.a(context, CONFIG_URL);
        // Just past three days on mobile, the value 50 from the served file appears, as in the
        // Wi-Fi test.
        assertEquals(50, d.a);

        lastUpdate(4 * DAY);
        // d.a is zeroed and the stored copy replaced, so after the failing request the value 8 can
        // only come from the stored text.
        d.a = 0;
        l.a(context, "com.galvizo.sdk.sdkconfig", "sdkConfigKey", "<config><offlineCache><length>8</length></offlineCache></config>");
        k.a(context, StandIn.BASE + "/galvizo/absent.xml");
        assertEquals(8, d.a);
    }

    @Test
    public void logStateAndPingsRequestTheirUrlsOnce() throws Exception {
        GalvizoSdk.setLogState(true);
        assertTrue(h.a);
        GalvizoSdk.setLogState(false);
        assertFalse(h.a);

        // nanoTime makes the id unique, so hits recorded by earlier runs against the same StandIn
        // cannot match.
        String id = "ping" + System.nanoTime();
        GalvizoSdk.onExpose(StandIn.BASE + "/track/expose?id=" + id);
        GalvizoSdk.onClick(StandIn.BASE + "/track/click?id=" + id);
        MZMonitor.adTrack(context, StandIn.BASE + "/track/mz?id=" + id);
        for (String route : new String[]{"/track/expose", "/track/click", "/track/mz"}) {
            String prefix = route + "?id=" + id;
            // Waits until this route's request shows up; an exception from hits counts as not yet.
            StandIn.await(() -> {
                try {
                    return StandIn.hits(prefix).contains(id);
                } catch (Exception e) {
                    return false;
                }
            });
            // The pause gives a duplicate request time to arrive before the check that exactly one
            // line matches.
            Thread.sleep(100);
            assertEquals(1, StandIn.hits(prefix).split("\n").length);
        }
    }
}
