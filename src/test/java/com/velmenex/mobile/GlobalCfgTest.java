/*
 * Robolectric tests of GlobalCfg. The store is filled by load, either from a named config that a
 * TestGlobalCfg.xml in external files overrides or from a given file, and is read with typed
 * defaults. The tests also check how boolean text is read and that broken or missing files leave
 * earlier values alone.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GlobalCfgTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private File write(String name, String xml) throws Exception {
        // Files go to the external files directory, where load looks for the Test-prefixed
        // override.
        File file = new File(context.getExternalFilesDir(null), name);
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void loadsTheAssetAndATestFileOverridesIt() throws Exception {
        GlobalCfg cfg = new GlobalCfg();
        cfg.load("GlobalCfg.xml", context);
        assertEquals("http://127.0.0.1:18080/", cfg.get("MainURL", ""));
        assertFalse(cfg.get("Debug", true));

        File test = write("TestGlobalCfg.xml",
                "<Cfg><MainURL URL=\"http://test/\"/><GM/><Config Name=\"Debug\" Value=\"TRUE\"/></Cfg>");
        try {
            // clear runs before the second load, so the asserted values come from that load alone.
            cfg.clear();
            cfg.load("GlobalCfg.xml", context);
            assertEquals("http://test/", cfg.get("MainURL", ""));
            // An element with no attribute, such as GM, yields an empty string, while a missing
            // one such as BBS gives the default.
            assertEquals("", cfg.get("GM", "unset"));
            assertEquals("unset", cfg.get("BBS", "unset"));
            // The Value TRUE is expected to read as true despite its upper case.
            assertTrue(cfg.get("Debug", false));
        } finally {
            test.delete();
        }
    }

    @Test
    public void booleansAndBrokenFiles() throws Exception {
        GlobalCfg cfg = new GlobalCfg();
        cfg.load(write("a.xml", "<C><Config Name=\"one\" Value=\"1\"/><Config Name=\"zero\" Value=\"0\"/>"
                + "<Config Name=\"other\" Value=\"yes\"/></C>"));
        // 1 reads as true, 0 and yes read as false, and a missing name returns the default.
        assertTrue(cfg.get("one", false));
        assertFalse(cfg.get("zero", true));
        assertFalse(cfg.get("other", true));
        assertTrue(cfg.get("missing", true));

        // A truncated file or a missing one leaves the values from a.xml in place.
        cfg.load(write("b.xml", "<C><Config Name=\"one\""));
        assertTrue(cfg.get("one", false));
        cfg.load(new File(context.getFilesDir(), "absent.xml"));
        assertTrue(cfg.get("one", false));
    }
}
