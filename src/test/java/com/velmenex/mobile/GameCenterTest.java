/*
 * Robolectric tests of BaseGameCenter's product configuration, loaded from a server through
 * StandIn or from local files, and of event reporting through the activity's extension manager.
 * Each test builds a MainActivity and an anonymous BaseGameCenter whose onProductCfg stores the
 * delivered configuration in got. A test therefore knows loading has finished once got is
 * non-null. Server loads are asynchronous: isQueryingProducts is true from queryProducts until the
 * configuration arrives.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    private MainActivity activity;
    private BaseGameCenter.ProductCfg got;
    private BaseGameCenter center;

    @Before
    public void start() throws Exception {
        StandIn.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The override only captures the callback, so the tests can wait for it and inspect the
        // result.
        center = new BaseGameCenter(activity) {
            @Override
            protected void onProductCfg(ProductCfg cfg) {
                got = cfg;
            }
        };
    }

    @Test
    public void queryProductsPostsTheAppParametersAndParsesTheAnswer() throws Exception {
        center.setProperty("Channel", "c1");
        center.setupProductCfgURL("ProductCfgURL");
        center.queryProducts();
        // The flag must be set before the answer arrives and cleared once onProductCfg has run.
        assertTrue(center.isQueryingProducts());
        StandIn.await(() -> got != null);
        assertFalse(center.isQueryingProducts());

        String[] hits = StandIn.hits("/product/products").split("\n");
        // The last recorded hit is this test's request, even if the same StandIn has seen earlier
        // ones.
        String hit = hits[hits.length - 1];
        // The request must carry the package name, version code and name, the channel set above,
        // an empty update_channel and name=Default.
        for (String param : new String[]{"app_name=com.velmenex.mobile", "version=1", "version_name=1.0",
                "channel=c1", "update_channel=", "name=Default"}) {
            assertTrue(hit, hit.contains(param));
        }
        assertEquals("server", got.mSource);
        assertEquals("standin", got.mProvider);
        assertEquals(2, got.mProducts.size()); // the compound gold500 is skipped
        BaseGameCenter.ProductConfig gold = got.mProducts.get(0);
        assertEquals("gold100", gold.id);
        // Price, amount and quantity are floats, compared here with zero tolerance.
        assertEquals(6f, gold.price, 0);
        assertEquals(100f, gold.amount, 0);
        assertEquals(1f, gold.quantity, 0);
        assertEquals("P100", gold.payCode);
        assertEquals(2, gold.priority);
        assertEquals("first", gold.get("ext1", ""));
        BaseGameCenter.ProductConfig gems = got.mProducts.get(1);
        assertEquals(2f, gems.quantity, 0);
        assertEquals("gems", gems.payCode);
        assertEquals(3, gems.itemCount);
    }

    @Test
    public void testModeUsesTheTestUrlAndReloads() throws Exception {
        center.setupProductCfgURL("ProductCfgURL");
        // Turning TestMode on returns true and reloads from the test URL by itself, without any
        // queryProducts call.
        assertTrue(center.setProperty("TestMode", "true"));
        assertEquals("true", center.getProperty("TestMode"));
        StandIn.await(() -> got != null);
        assertEquals("test1", got.mProducts.get(0).id);
        assertEquals("standin-test", got.mProvider);
    }

    @Test
    public void loadsALocalConfigWithItsSource() throws Exception {
        File files = new File(activity.getFilesDir(), "Products.xml");
        // A Products.xml in the internal files directory is loaded with the source "files".
        Files.write(files.toPath(), "<Products><Product identifier=\"a\" price=\"2\" detail=\"5\"/></Products>".getBytes());
        assertEquals("files", center.loadProductCfg("Products.xml", activity).mSource);
        // A TestProducts.xml in the external files directory takes precedence over Products.xml
        // and marks the source "test".
        File test = new File(activity.getExternalFilesDir(null), "TestProducts.xml");
        Files.write(test.toPath(), "<Products><Product identifier=\"t\" price=\"1\" detail=\"1\"/></Products>".getBytes());
        BaseGameCenter.ProductCfg cfg = center.loadProductCfg("Products.xml", activity);
        assertEquals("test", cfg.mSource);
        assertEquals("t", cfg.mProducts.get(0).id);
        // A name with no matching file gives null.
        assertNull(center.loadProductCfg("Absent.xml", activity));

        // a test config is never replaced from the server
        center.setupProductCfgURL("ProductCfgURL");
        center.setProductCfgSource(cfg.mSource);
        center.queryProducts();
        // No request starts, so the querying flag stays false right after queryProducts.
        assertFalse(center.isQueryingProducts());
    }

    @Test
    public void reportEventGoesToTheAnalyticsExtension() {
        GameCenter.Event event = new GameCenter.Event();
        event.event = "level_up";
        event.ext1 = "3";
        // Without an ANALYTICS extension, the report fails.
        assertFalse(center.reportEvent(event));
        StringBuilder seen = new StringBuilder();
        activity.getExtensionManager().addExtension(new Extension() {
            public String getType() { return "ANALYTICS"; }
            public boolean sendMessage(String message, String arg) {
                seen.append(message).append(':').append(arg);
                return true;
            }
        });
        assertTrue(center.reportEvent(event));
        // The extension receives the event name as the message and ext1 as the argument.
        assertEquals("level_up:3", seen.toString());
    }
}
