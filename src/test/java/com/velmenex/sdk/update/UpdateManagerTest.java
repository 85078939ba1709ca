/*
 * Exercises UpdateManager and its helpers against a local HTTP server started through StandIn,
 * which serves the files under stubs/data. Each test calls the manager and then waits with await
 * until the shared listener has written the matching event string into events. Robolectric's
 * paused main looper delivers those callbacks only while StandIn.await idles it. The update flows
 * go through MainActivity, which must start UpdateActivity, and that activity runs to completion
 * before the results on disk are checked. Download, unzip, move, checksum, delete and patch are
 * also called directly with hand-built inputs.
 */
package com.velmenex.sdk.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Reference copy of the APK. Tests compare sizes, bytes and MD5s against it, so the server
     * must serve these same bytes at /update/files/apk/app.apk.
     */
    private static final String APK = "stubs/data/update/apk/app.apk";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by listener callbacks on the main looper. Tests clear it between phases so that an
     * event left from an earlier phase cannot satisfy the next await.
     */
    private final List<String> events = new ArrayList<>();
    private UpdateManager manager;

    @Before
    public void start() throws Exception {
        // start() returns at once when something already listens on the port, so only the first
        // test waits for the server to launch.
        StandIn.start();
        manager = new UpdateManager(app);
        manager.setListener(listener);
    }

    /**
     * Each callback appends one string. Some strings carry a value (the unzipped file count, the
     * top-level files, the hex digest), so a test can wait for one exact outcome, e.g. "unzipped
     * 2".
     */
    private final UpdateManager.UpdateListener listener = new UpdateManager.DefaultUpdateListener() {
            public void onNewVersionAvailable() { events.add("new"); }
            public void onNoVersionAvailable() { events.add("none"); }
            public void onResourcesUpdated() { events.add("updated"); }
            public void onResourcesOutdated() { events.add("outdated"); }
            public void onDownloadSuccess(UpdateManager.UpdateFile uf, File file) { events.add("downloaded"); }
            public void onDownloadError(UpdateManager.UpdateFile uf, File file) { events.add("download error"); }
            public void onUnzipSuccessed(UpdateManager.UnzipState state) { events.add("unzipped " + state.mFiles.size()); }
            public void onUnzipFailed(UpdateManager.UnzipState state) { events.add("unzip failed"); }
            public void onUnzipProgress(UpdateManager.UnzipState state, int progress) { events.add("progress"); }
            public void onMoveSuccessed() { events.add("moved"); }
            public void onMovePrepared(UpdateManager.MovePrepareState state) { events.add("prepared " + state.mTopLevelFiles); }
            public void onDeleteFinished(UpdateManager.DeleteState[] state) { events.add("deleted"); }
            public void onChecksumFinished(UpdateManager.ChecksumState state) { events.add("md5 " + state.mHexDigest); }
            public void onPatchSuccessed(UpdateManager.PatchState state) { events.add("patched"); }
    };

    /**
     * Polls with a 15 s limit, so a callback that never fires fails the test as a timeout instead
     * of hanging it.
     */
    private void await(String event) throws Exception {
        StandIn.await(() -> events.contains(event));
    }

    @Test
    public void checkForNewVersion() throws Exception {
        manager.checkForNewVersion();
        await("new");
        assertEquals("2.0", manager.getLastVersionName());
        assertEquals(new File(APK).length(), manager.getLastVersionSize());

        // Setting the installed app's V_version meta-data to 2 makes the same server answer count
        // as not newer. A new UpdateManager is built after the change, and it must report "none".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("V_version", "2");
        events.clear();
        UpdateManager current = new UpdateManager(app);
        current.setListener(listener);
        current.checkForNewVersion();
        await("none");
    }

    /**
     * Built for each test instance, since JUnit creates a new instance for every test. updateApp
     * and updateResource start activities from it, and runUpdateActivity then reads those.
     */
    private final com.velmenex.mobile.MainActivity main =
            Robolectric.buildActivity(com.velmenex.mobile.MainActivity.class).setup().get();

    /**
     * Takes the next intent that main started and requires it to target UpdateActivity. It runs
     * that activity with the intent and waits until the activity is finishing; a missing or
     * different intent fails here.
     */
    private UpdateActivity runUpdateActivity() throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        StandIn.await(activity::isFinishing);
        return activity;
    }

    @Test
    public void updateAppDownloadsTheApkAndStartsTheInstaller() throws Exception {
        assertTrue(manager.updateApp(main));
        UpdateActivity activity = runUpdateActivity();
        // The installer intent's data path must lie under the download directory and hold exactly
        // the served APK bytes.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.getPath().startsWith(manager.getDownloadDir().getPath()));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(APK).toPath()), Files.readAllBytes(apk.toPath())));
    }

    @Test
    public void updateResourceUnzipsPatchesAndMovesIntoTheResourceFolder() throws Exception {
        File res = manager.getExternalFilesDir();
        assertFalse(manager.isResourcesUpdated());
        // The first updateResource installs the full resource set. The second applies the patch,
        // which adds docs/new.txt and plain.txt and rewrites base.txt, so the first round's
        // asserts also check that nothing from the patch arrived early.
        assertTrue(manager.updateResource(main));
        assertEquals(Activity.RESULT_OK, shadowOf(runUpdateActivity()).getResultCode());
        assertEquals("resources 1\n", read(new File(res, "readme.txt")));
        assertEquals("logo placeholder\n", read(new File(res, "images/logo.txt")));
        assertEquals("base version 1\nshared line\n", read(new File(res, "base.txt")));
        assertFalse(new File(res, "docs/new.txt").exists());

        assertTrue(manager.updateResource(main));
        assertEquals(Activity.RESULT_OK, shadowOf(runUpdateActivity()).getResultCode());
        assertEquals("new file from the patch\n", read(new File(res, "docs/new.txt")));
        assertEquals("plain file from the patch\n", read(new File(res, "plain.txt")));
        assertEquals("base version 2\nshared line\nadded line\n", read(new File(res, "base.txt")));
        Properties manifest = manager.parseResourceManifest();
        assertEquals("1", manifest.getProperty("version"));
        assertTrue(manifest.getProperty("files").contains("docs/new.txt"));
        assertTrue(manager.isResourcesUpdated());
        // After both rounds the manager counts the resources as current, so checkForNewResources
        // must report "updated". Because events holds nothing else, nothing earlier in this test
        // reached this listener.
        manager.checkForNewResources();
        assertEquals(List.of("updated"), events);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Builds an APK entry for the download calls, with mUrl set to the last entry of urls. urls
     * must not be empty, or the index becomes -1 and the call throws.
     */
    private UpdateManager.UpdateFile apk(String md5, String... urls) throws Exception {
        UpdateManager.UpdateFile uf = manager.new UpdateFile();
        uf.mName = "app.apk";
        uf.mType = UpdateManager.UpdateFile.TYPE_APK;
        uf.mSize = new File(APK).length();
        uf.mMD5 = md5;
        uf.mUrls = urls;
        uf.mUrl = urls[urls.length - 1];
        return uf;
    }

    /**
     * The download of this entry: subfolder "0" of the download directory, with its state file
     * beside it under the same name plus ".st".
     */
    private File downloaded() {
        return new File(new File(manager.getDownloadDir(), "0"), "app.apk");
    }

    /** A half download: the first 25 bytes (or bad ones) and a state file with their block MD5. */
    private void halfDownloaded(byte[] head) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(APK).toPath());
        File file = downloaded();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), head);
        // The state text written here has a first line "1", then a line for the whole file at
        // offset 0 with its length and MD5, then a line for bytes 0 to 25 with the MD5 of the real
        // first 25 bytes. That last MD5 stays the same whatever head holds.
        String state = "1\n0," + bytes.length + "," + md5(bytes, bytes.length) + "\n0,25," + md5(bytes, 25) + "\n";
        Files.write(new File(file.getPath() + ".st").toPath(), state.getBytes());
    }

    private static String md5(byte[] bytes, int length) throws Exception {
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
        digest.update(bytes, 0, length);
        return UpdateManager.hexify(digest.digest());
    }

    @Test
    public void downloadResumesVerifiedBlocksAndFailsOver() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(APK).toPath());
        String md5 = md5(bytes, bytes.length);
        String url = StandIn.BASE + "/update/files/apk/app.apk";

        halfDownloaded(Arrays.copyOf(bytes, 25));
        // The missing URL comes first, so the download must move on to the second URL. The last
        // request there must ask for bytes=25-, resuming after the 25 verified bytes.
        manager.downloadFile(apk(md5, StandIn.BASE + "/update/files/apk/missing.apk", url));
        await("downloaded");
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(downloaded().toPath())));
        String[] hits = StandIn.hits("/update/files/apk/app.apk").split("\n");
        assertTrue(hits[hits.length - 1], hits[hits.length - 1].endsWith("bytes=25-"));

        events.clear();
        // "corrupt block, corrupt blo" has 26 characters and is cut to 25. These bytes miss the
        // recorded block MD5, so the manager must drop them and fetch the whole file without a
        // Range header.
        halfDownloaded("corrupt block, corrupt blo".substring(0, 25).getBytes());
        manager.downloadFile(apk(md5, url));
        await("downloaded");
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(downloaded().toPath())));
        hits = StandIn.hits("/update/files/apk/app.apk").split("\n");
        assertFalse(hits[hits.length - 1].contains("bytes="));

        // an older download of another, larger file under the same name
        events.clear();
        // A file 100 bytes longer than the APK, with a state file that matches it. The result must
        // still equal the APK, so a state recorded for another size must not be resumed.
        byte[] old = new byte[bytes.length + 100];
        Files.write(downloaded().toPath(), old);
        Files.write(new File(downloaded().getPath() + ".st").toPath(), ("1\n0," + old.length + "," + md5(old, old.length) + "\n").getBytes());
        manager.downloadFile(apk(md5, url));
        await("downloaded");
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(downloaded().toPath())));

        // over 2 MB, sent so that reads end on each block boundary
        events.clear();
        // 5 MB + 7 bytes of seeded random data, the same on every run, ending in a short tail
        // piece.
        byte[] big = new byte[5 * 1024 * 1024 + 7];
        new java.util.Random(1).nextBytes(big);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/big.apk", ex -> {
            ex.sendResponseHeaders(200, big.length);
            try (java.io.OutputStream out = ex.getResponseBody()) {
                // Writes one BLOCK_SIZE piece at a time, flushing and pausing a second after each,
                // so the manager's reads end on block boundaries. At one second per piece, the
                // ceil((5 MB + 7) / BLOCK_SIZE) pieces must finish within await's 15 s.
                for (int at = 0; at < big.length; at += UpdateManager.BLOCK_SIZE) {
                    out.write(big, at, Math.min(UpdateManager.BLOCK_SIZE, big.length - at));
                    out.flush();
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
        });
        server.start();
        try {
            UpdateManager.UpdateFile uf = apk(md5(big, big.length), "http://127.0.0.1:" + server.getAddress().getPort() + "/big.apk");
            uf.mSize = big.length;
            manager.downloadFile(uf);
            // Waits for either outcome and then requires "downloaded" alone, so a failed download
            // shows up as a wrong event list rather than a timeout.
            StandIn.await(() -> events.contains("downloaded") || events.contains("download error"));
            assertEquals(List.of("downloaded"), events);
            assertTrue(Arrays.equals(big, Files.readAllBytes(downloaded().toPath())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dataLocationsAndAWrongMd5() throws Exception {
        byte[] bytes = Files.readAllBytes(new File(APK).toPath());
        manager.downloadFile(apk(md5(bytes, bytes.length), "data://" + java.util.Base64.getEncoder().encodeToString(bytes)));
        assertEquals(List.of("downloaded"), events);
        assertTrue(Arrays.equals(bytes, Files.readAllBytes(downloaded().toPath())));

        events.clear();
        // Removes the first download's file and state, so the next call cannot resume or reuse
        // them.
        downloaded().delete();
        new File(downloaded().getPath() + ".st").delete();
        manager.downloadFile(apk("00000000000000000000000000000000", StandIn.BASE + "/update/files/apk/app.apk"));
        // The MD5 given in the entry differs from the served file's, so the download must end in
        // "download error" with no success event.
        await("download error");
        assertFalse(events.contains("downloaded"));
    }

    /**
     * Rewrites t.zip in the cache directory on every call. Names ending in "/" become empty
     * directory entries, and every other entry holds its own name as content, so tests can check
     * unzipped files by reading them.
     */
    private File zip(String... names) throws Exception {
        File zip = new File(app.getCacheDir(), "t.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes());
                }
            }
        }
        return zip;
    }

    @Test
    public void fileTasksReportProgressAndResults() throws Exception {
        UpdateManager.UpdateFile uf = apk("", "x");
        manager.unzipFile(uf, zip("a/", "a/one.txt", "two.txt"));
        // The zip has three entries but the event is "unzipped 2": the directory entry a/ is not
        // counted in mFiles.
        await("unzipped 2");
        assertTrue(events.contains("progress"));
        File stage = manager.getStageDir();
        assertEquals("a/one.txt", read(new File(stage, "a/one.txt")));

        File dest = new File(app.getFilesDir(), "dest");
        ArrayList<String> staged = new ArrayList<>(List.of(new File(stage, "a/one.txt").getPath(), new File(stage, "two.txt").getPath()));
        // Waits for optimizeMove's "prepared" event before moveFiles runs on the same list.
        manager.optimizeMove(staged, dest);
        StandIn.await(() -> events.stream().anyMatch(e -> e.startsWith("prepared")));
        manager.moveFiles(staged, dest);
        await("moved");
        assertEquals("two.txt", read(new File(dest, "two.txt")));
        assertFalse(new File(stage, "two.txt").exists());

        manager.checksum(new File(dest, "two.txt"));
        StandIn.await(() -> events.stream().anyMatch(e -> e.startsWith("md5")));
        // two.txt holds its own 7-byte name, so the reported hex digest must equal the MD5 of
        // "two.txt".
        assertTrue(events.contains("md5 " + md5("two.txt".getBytes(), 7)));

        // deleteContent empties dest but keeps the folder, and delete then removes dest itself.
        // Each call reports "deleted", which is why events is cleared between them.
        manager.deleteContent(dest);
        await("deleted");
        assertTrue(dest.isDirectory() && dest.list().length == 0);
        events.clear();
        manager.delete(dest);
        await("deleted");
        assertFalse(dest.exists());

        events.clear();
        // The zip has no directory entries, so the unzip must create b/c itself.
        manager.unzipFile(uf, zip("b/c/three.txt"));
        await("unzipped 1");
        assertEquals("b/c/three.txt", read(new File(stage, "b/c/three.txt")));

        events.clear();
        // An entry that climbs out with ../ must fail the unzip and leave no evil.txt next to the
        // stage directory.
        manager.unzipFile(uf, zip("../evil.txt"));
        await("unzip failed");
        assertFalse(new File(stage.getParentFile(), "evil.txt").exists());
    }

    /**
     * Writes magic, then a little-endian version int and an int 1, zero padding up to offset 80 (8
     * + 4 * 18), then the raw record bytes. With an 8-byte magic the two ints sit at offsets 8 and
     * 12.
     */
    private File patch(byte[] magic, int version, byte... record) throws Exception {
        File file = new File(app.getCacheDir(), "p.patch");
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(8 + 4 * 18 + record.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buf.put(magic).putInt(version).putInt(1);
        buf.position(8 + 4 * 18);
        buf.put(record);
        Files.write(file.toPath(), buf.array());
        return file;
    }

    @Test
    public void solarPatchReadsRecordsAndRefusesBadFiles() throws Exception {
        SolarPatch patch = new SolarPatch();
        patch.parse(new File("stubs/data/update/resources/res.patch"));
        assertEquals(2, patch.getAddedFiles().size());
        assertEquals("base.txt", patch.getChangedFiles().get(0).mName);
        assertEquals(1, patch.getAddedFiles().get(0).mFlags);

        byte[] magic = SolarPatch.MAGIC.getBytes();
        // A zeroed magic, version 1 and record tag 7 must each be refused with their own exception
        // class. Version 0 with tag 1, used below, parses.
        assertThrows(SolarPatch.BadMagicException.class, patch(new byte[8], 0, (byte) 0));
        assertThrows(SolarPatch.UnsupportedVersionException.class, patch(magic, 1, (byte) 0));
        assertThrows(SolarPatch.UnsupportedTagException.class, patch(magic, 0, (byte) 7));

        // an added gzipped file of a few hundred KB
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30000; i++) {
            text.append("line ").append(i).append(' ').append(i * 7919L % 10007).append('\n');
        }
        java.io.ByteArrayOutputStream gz = new java.io.ByteArrayOutputStream();
        try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(gz)) {
            out.write(text.toString().getBytes());
        }
        // Record layout: tag byte 1, a little-endian short name length 7, the name "big.txt",
        // flags byte 1, an int with the gzip length, then the gzip bytes. That makes 1 + 2 + 7 + 1
        // + 4 header bytes before the data.
        java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(1 + 2 + 7 + 1 + 4 + gz.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 1).putShort((short) 7).put("big.txt".getBytes()).put((byte) 1).putInt(gz.size()).put(gz.toByteArray());
        File added = patch(magic, 0, record.array());
        patch.parse(added);
        File out = new File(app.getFilesDir(), "patched");
        // Passes the parsed patch, null for the third argument, the files directory as source and
        // out as target. The added file must come out equal to the original text.
        manager.applyPatch(added, patch, null, app.getFilesDir(), out);
        await("patched");
        assertEquals(text.toString(), read(new File(out, "big.txt")));
    }

    /**
     * The exception class must match exactly, so a subclass fails. If parse throws nothing, file
     * is never null here, so assertNull fails with the message "parsed".
     */
    private static void assertThrows(Class<?> expected, File file) {
        try {
            new SolarPatch().parse(file);
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
            return;
        }
        assertNull("parsed", file);
    }
}
