/*
 * Robolectric tests of MainActivity's video player and of AndroidImagePicker. The player tests
 * register fake media with ShadowMediaPlayer and record listener callbacks in events. The picker
 * tests answer each started intent through ShadowActivity.receiveResult, first writing the files a
 * camera or crop screen would have written. They then check what the Picked listener receives.
 */
package com.velmenex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import unnamed.FensterVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    /**
     * Callback names in the order they arrive; cleared each time player() installs the listener.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the activity's player with a listener that records each callback name, starting from
     * an empty list.
     */
    private VideoPlayer player() {
        VideoPlayer player = activity.getPlayer();
        player.setListener(new VideoPlayer.Listener() {
            public void onLoad(VideoPlayer p) { events.add("load"); }
            public void onStart(VideoPlayer p) { events.add("start"); }
            public void onPlay(VideoPlayer p) { events.add("play"); }
            public void onBuffer(VideoPlayer p) { events.add("buffer"); }
            public void onError(VideoPlayer p, String error) { events.add("error"); }
        });
        events.clear();
        return player;
    }

    @Test
    public void startsWithItsPlayerOnScreenAndItsExtensionManager() {
        assertTrue(activity.getPlayer() instanceof AndroidVideoPlayer);
        assertNotNull(activity.getExtensionManager());
        assertTrue(activity.findViewById(R.id.fenster_video) instanceof FensterVideoView);
        assertEquals(VideoPlayer.State.STOPPED, activity.getPlayer().getState());
    }

    @Test
    public void playsALocalFileAndControlsIt() throws Exception {
        String path = new File(activity.getFilesDir(), "clip.mp4").getAbsolutePath();
        // The fake media lasts 5000 ms with no preparation delay, so getDuration reports 5.0
        // seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        VideoPlayer player = player();
        assertTrue(player.open("file://" + path));
        assertEquals(VideoPlayer.State.LOADING, player.getState());
        // open leaves the player in LOADING, and PLAYING follows preparation. The callbacks are
        // load then play, with no start or buffer.
        StandIn.await(() -> player.getState() == VideoPlayer.State.PLAYING);
        assertEquals(List.of("load", "play"), events);
        assertEquals(5.0, player.getDuration(), 0.001);

        assertTrue(player.pause());
        assertEquals(VideoPlayer.State.PAUSED, player.getState());
        FensterVideoView view = activity.findViewById(R.id.fenster_video);
        assertFalse(view.isPlaying());
        // seekTo takes seconds, so 2.5 becomes a view position of 2500 ms.
        assertTrue(player.seekTo(2.5));
        StandIn.await(() -> view.getCurrentPosition() == 2500);
        assertTrue(player.play());
        assertTrue(view.isPlaying());
        assertEquals(VideoPlayer.State.PLAYING, player.getState());
        assertTrue(player.stop());
        assertEquals(VideoPlayer.State.STOPPED, player.getState());
        // Playing after stop restarts from a position earlier than 2500, so stop is expected to
        // rewind.
        assertTrue(player.play());
        StandIn.await(() -> view.isPlaying() && view.getCurrentPosition() < 2500);
        assertTrue(player.close());
    }

    @Test
    public void aFileThatFailsReachesOnError() throws Exception {
        String path = new File(activity.getFilesDir(), "broken.mp4").getAbsolutePath();
        // The registered IOException makes setting the data source fail for this path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
        VideoPlayer player = player();
        player.open(path);
        // No wait is needed here, because both load and error are expected before open returns.
        assertEquals(List.of("load", "error"), events);
        assertEquals(VideoPlayer.State.ERROR, player.getState());
    }

    /**
     * Records the picked path, or that an error was reported.
     */
    static class Picked implements ImagePicker.Listener {
        String path;
        boolean error;

        public void onPickComplete(Activity activity, ImagePicker picker, String p) { path = p; }
        public void onPickError(Activity activity, ImagePicker picker) { error = true; }
    }

    /**
     * Builds a picker request with a 640 by 480 crop size. The tests expect source 0 to open the
     * gallery and source 2 the camera.
     */
    private ImagePicker.Config config(File target, int source, boolean crop) {
        ImagePicker.Config config = new ImagePicker.Config();
        config.path = target.getAbsolutePath();
        config.source = source;
        config.cropEnabled = crop;
        config.cropWidth = 640;
        config.cropHeight = 480;
        return config;
    }

    @Test
    public void picksFromTheGallery() throws Exception {
        AndroidImagePicker picker = new AndroidImagePicker(activity);
        Picked picked = new Picked();
        picker.setListener(picked);
        File target = new File(activity.getFilesDir(), "picked.jpg");
        assertTrue(picker.pick(config(target, 0, false)));
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content URI serves the bytes "jpeg", which the picker is expected to copy into the
        // target file.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("jpeg".getBytes()));
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(target.getAbsolutePath(), picked.path);
        assertEquals("jpeg", new String(Files.readAllBytes(target.toPath())));
    }

    @Test
    public void takesWithTheCameraAndCrops() throws Exception {
        AndroidImagePicker picker = new AndroidImagePicker(activity);
        Picked picked = new Picked();
        picker.setListener(picked);
        File target = new File(activity.getFilesDir(), "cropped.jpg");
        picker.pick(config(target, 2, true));
        ShadowActivity shadow = shadowOf(activity);
        Intent take = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The camera intent names its output file, and the test writes there as a camera would.
        File original = new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(original.toPath(), "photo".getBytes());
        shadow.receiveResult(take, Activity.RESULT_OK, new Intent());

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(640, crop.getIntExtra("outputX", 0));
        assertEquals(480, crop.getIntExtra("outputY", 0));
        // 640 by 480 divided by their common divisor 160 gives the 4:3 aspect.
        assertEquals(4, crop.getIntExtra("aspectX", 0));
        assertEquals(3, crop.getIntExtra("aspectY", 0));
        // The crop output is written straight to the target before the crop result arrives.
        Files.write(target.toPath(), "small".getBytes());
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(target.getAbsolutePath(), picked.path);
        // After a completed crop, the original camera file is expected to be deleted.
        assertFalse(original.exists());
    }

    @Test
    public void cameraWithoutCropAndACancelledPick() throws Exception {
        AndroidImagePicker picker = new AndroidImagePicker(activity);
        Picked picked = new Picked();
        picker.setListener(picked);
        File target = new File(activity.getFilesDir(), "photo.jpg");
        picker.pick(config(target, 2, false));
        ShadowActivity shadow = shadowOf(activity);
        Intent take = shadow.getNextStartedActivityForResult().intent;
        Files.write(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "p".getBytes());
        shadow.receiveResult(take, Activity.RESULT_OK, new Intent());
        assertEquals(target.getAbsolutePath(), picked.path);
        // Without cropping, the camera picture is expected to end up at the target path.
        assertTrue(target.exists());

        picker.pick(config(target, 0, false));
        // A cancelled pick with no data reaches onPickError.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(picked.error);
    }

    @Test
    public void reducesTheCropAspect() {
        // 640 and 480 give 160, and with a zero first argument the result is the other number, 7.
        assertEquals(160, AndroidImagePicker.egcd(640, 480));
        assertEquals(7, AndroidImagePicker.egcd(0, 7));
    }
}
