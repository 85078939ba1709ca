/*
 * Robolectric tests for the splash and video ad screens, shown over MainActivity's content view.
 * Each test builds a fresh activity, re-runs AdSdkTest.init and empties the ad store. With nothing
 * stored, the first open reports "opened false" and fetches ads in the background, and a later
 * open shows one. The listener records callbacks as strings in events, so tests can compare their
 * exact order. The main looper runs queued tasks only when a test idles it. Background network and
 * store work is therefore awaited with StandIn.await, while timed steps are driven with idle and
 * idleFor.
 */
package com.dalsaria.ad.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.dalsaria.ad.AdInfoStore;
import com.dalsaria.ad.AdRequester;
import com.dalsaria.ad.AdSdkTest;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.listener.AdListener;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.view.SplashAdView;
import com.dalsaria.ad.view.VideoAdView;
import com.sun.net.httpserver.HttpServer;
import com.velmenex.mobile.MainActivity;
import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private MainActivity activity;
    private ViewGroup content;
    private final List<String> events = new ArrayList<>();
    /**
     * Each callback appends a short string, which lets assertions check both the order and the
     * arguments, such as the click params after "ok ".
     */
    private final AdListener listener = new AdListener() {
        public void onAdOpened(boolean shown) { events.add("opened " + shown); }
        public void onAdCloseed() { events.add("closed"); }
        public void onAdError(int code, String msg) { events.add("error " + code); }
        public void onAdBackPressed() { events.add("back"); }
        public void onAdOkPressed(String clickparams) { events.add("ok " + clickparams); }
    };

    @Before
    public void start() throws Exception {
        // setup runs the activity through create, start and resume, so its content view exists
        // before the SDK is initialized with its Application.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdSdkTest.init(activity.getApplication());
        // An empty store makes open() take the fetch path unless a test saves an ad first.
        AdInfoStore.clearAds();
        // Child 0 of this frame is the app's own view; an ad screen is added as child 1.
        content = activity.findViewById(android.R.id.content);
    }

    /** Lets the clock run a second at a time until the condition holds. */
    private static void runClock(BooleanSupplier condition) throws Exception {
        // This allows at most 30 one-second steps and then fails through assertTrue. The 50 ms
        // sleep lets background threads post their results between steps.
        for (int i = 0; i < 30 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int hits(String prefix) throws Exception {
        return AdSdkTest.count(StandIn.hits(prefix));
    }

    private SplashAd splash() {
        SplashAd ad = new SplashAd(activity);
        ad.setmListener(listener);
        return ad;
    }

    /** Opens a splash ad with none saved, which fetches and preloads s1 from the stand-in. */
    private void fetchSplashAd() throws Exception {
        // With nothing saved, open reports "opened false" at once, while s1 is fetched and its
        // pictures are preloaded.
        splash().open();
        assertEquals("opened false", events.get(0));
        StandIn.await(() -> AdInfoStore.getAdById("s1") != null && AdInfoStore.getAdById("s1").getIsSave() == 1);
        // Idling runs the queued close, so only the app's view remains afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount()); // only the app's own view is left
        events.clear();
    }

    @Test
    public void splashAdShowsCountsDownClosesAndReports() throws Exception {
        fetchSplashAd();
        // The counts are taken before the show so that each report can be detected as an increase.
        int reports = hits("/ad/postdata");
        int expose = hits("/track/admaster/expose?ad=s1");
        int mz = hits("/track/mz/expose?ad=s1");
        splash().open();
        StandIn.await(() -> events.contains("opened true"));
        shadowOf(Looper.getMainLooper()).idle();
        SplashAdView view = (SplashAdView) content.getChildAt(1);
        Drawable first = view.imageView.getDrawable();
        assertNotNull(first);
        // The countdown starts at "4"; child 1 of the splash view holds the time text.
        assertEquals("4", ((android.widget.TextView) view.getChildAt(1)).getText().toString());
        // After 2.1 s the view switches to the second picture, which is detected by the drawable's
        // identity changing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        StandIn.await(() -> view.imageView.getDrawable() != first); // the second picture
        runClock(() -> events.contains("closed"));
        assertEquals(List.of("opened true", "closed"), events);
        assertEquals(1, content.getChildCount());
        // A show sends one data report and hits two exposure-tracking paths; each must rise above
        // its count from before the show.
        StandIn.await(() -> hits2("/ad/postdata") > reports && hits2("/track/mz/expose?ad=s1") > mz
                && hits2("/track/admaster/expose?ad=s1") > expose);
        String[] lines = StandIn.hits("/ad/postdata").split("\n");
        assertTrue(lines[lines.length - 1], lines[lines.length - 1].contains("showtimes=1"));
        StandIn.await(() -> AdInfoStore.getAdById("s1").getShowTimes() == 0); // "available" resets
    }

    /**
     * Lambdas passed to await cannot throw checked exceptions, so the exception becomes -1, which
     * keeps every > comparison false.
     */
    private static int hits2(String prefix) {
        try {
            return hits(prefix);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void splashKeysAndClick() throws Exception {
        fetchSplashAd();
        SplashAd ad = splash();
        ad.open();
        StandIn.await(() -> events.contains("opened true"));
        SplashAdView view = (SplashAdView) content.getChildAt(1);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        view.dispatchKeyEvent(up);
        assertEquals(List.of("opened true"), events); // keys in the first 1.5 s do nothing
        // Both the looper clock and real time are moved past 1.5 s, so the key guard has elapsed
        // whichever clock it reads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Thread.sleep(1600);
        view.dispatchKeyEvent(up);
        assertEquals("back", events.get(1));
        int reports = hits("/ad/postdata");
        // DPAD_CENTER acts as OK: the listener gets the click params, the activity named in them
        // starts, clicktimes rises to 1 and the ad closes.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(events.get(2).startsWith("ok class:com.velmenex.mobile.MainActivity"));
        assertEquals("splash", shadowOf(activity).getNextStartedActivity().getStringExtra("from"));
        assertEquals(1, AdInfoStore.getAdById("s1").getClicktimes());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, content.getChildCount());
        assertEquals("closed", events.get(3));
        // the pending switch to the second picture must not open the closed ad again
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        // The four events are opened, back, ok and closed.
        assertEquals(4, events.size());
        StandIn.await(() -> hits2("/ad/postdata") > reports);
        // Exactly one data report is sent for this show.
        assertEquals(reports + 1, hits("/ad/postdata"));
    }

    /** A saved splash ad that the stand-in does not list. */
    private AdInfoEntity saved(String id, int seconds) {
        AdInfoEntity ad = new AdInfoEntity();
        ad.setAdId(id);
        ad.setAdImageUrl(StandIn.BASE + "/ad/files/splash1.png");
        ad.setSeconds(seconds);
        ad.setIsSave(1);
        ad.setOpendate("0");
        ad.setClosedate(String.valueOf(Long.MAX_VALUE));
        ad.setCtime(String.valueOf(Long.MAX_VALUE));
        AdInfoStore.getInstance(activity).saveOrUpdate(ad);
        return ad;
    }

    @Test
    public void anAdTheServerNoLongerListsIsDeletedAfterItsShow() throws Exception {
        saved("gone", 1);
        splash().open();
        // This waits for any event, so an error would surface in the next assertion instead of as
        // a timeout.
        StandIn.await(() -> events.contains("opened true") || !events.isEmpty());
        assertEquals(List.of("opened true"), events);
        runClock(() -> events.contains("closed"));
        StandIn.await(() -> AdInfoStore.getAdById("gone") == null);
    }

    @Test
    public void aSplashWithoutAListenerStillClosesAndReports() throws Exception {
        fetchSplashAd();
        int reports = hits("/ad/postdata");
        new SplashAd(activity).open();
        StandIn.await(() -> content.getChildCount() == 2);
        runClock(() -> content.getChildCount() == 1);
        StandIn.await(() -> hits2("/ad/postdata") > reports);
    }

    @Test
    public void aSplashWhoseAdIsDeletedWhileShowingCloses() throws Exception {
        // The second picture keeps the show running long enough for the deletion to happen
        // mid-show.
        AdInfoEntity two = saved("two", 2);
        two.setAdImageUrl(two.getAdImageUrl() + "," + StandIn.BASE + "/ad/files/splash2.png");
        AdInfoStore.getInstance(activity).saveOrUpdate(two);
        splash().open();
        StandIn.await(() -> events.contains("opened true"));
        AdInfoStore.deleteAd("two");
        runClock(() -> events.contains("closed"));
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void aFailedListRequestReachesOnAdError() throws Exception {
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        splash().open();
        // Offline, error 10001 arrives synchronously and before "opened false".
        assertEquals(List.of("error 10001", "opened false"), events);
        events.clear();
        VideoAd video = new VideoAd(activity);
        video.setmListener(listener);
        video.open();
        assertTrue(events.contains("error 10001"));

        // an answer without an ads array
        shadowOf(network).setActiveNetworkInfo(online);
        HttpServer server = AdSdkTest.answering("{\"code\":0}");
        try {
            // Both list URLs are static fields, so pointing them at this server sends the next
            // splash and video requests there.
            AdUrls.SPLASH_AD_URL = AdUrls.AD_LIST_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            events.clear();
            splash().open();
            // An answer with code 0 but no ads array reports 10003.
            StandIn.await(() -> events.contains("error 10003"));
            events.clear();
            video.open();
            StandIn.await(() -> events.contains("error 10003"));
        } finally {
            server.stop(0);
        }
    }

    private VideoAdView openVideo() {
        VideoAd ad = new VideoAd(activity);
        ad.setmListener(listener);
        ad.open();
        // The cast relies on open() adding the video view as child 1 before it returns.
        return (VideoAdView) content.getChildAt(1);
    }

    private MediaPlayer player(String path, int ms) throws Exception {
        // The media player shadow needs media info for the path before setDataSource and prepare;
        // MediaInfo takes the duration in ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        return player;
    }

    @Test
    public void videoAdPlaysItsDownloadedFileCountsDownAndReports() throws Exception {
        openVideo();
        shadowOf(Looper.getMainLooper()).idle();
        // With no video downloaded, the ad closes at once while v1 keeps downloading in the
        // background.
        assertEquals(List.of("opened false", "closed"), events); // none downloaded yet: closes at once
        StandIn.await(() -> AdInfoStore.getAdById("v1") != null && AdInfoStore.getAdById("v1").getIsDownloadVideo() == 1);
        events.clear();
        int reports = hits("/ad/report");

        VideoAdView view = openVideo();
        String path = AdRequester.getVideoPath(AdInfoStore.getAdById("v1").getAdImageUrl());
        assertEquals(path, shadowOf(view.videoView).getVideoPath());
        // A 2400 ms video shows "2", while 2600 ms gives a countdown of 3, which is consistent
        // with rounding to the nearest second.
        shadowOf(view.videoView).getOnPreparedListener().onPrepared(player(path, 2400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", view.timeText.getText().toString());
        runClock(() -> events.contains("closed"));
        assertEquals(1, content.getChildCount());
        // Video shows are reported to /ad/report, whereas splash shows go to /ad/postdata.
        StandIn.await(() -> hits2("/ad/report") > reports);
        String[] lines = StandIn.hits("/ad/report").split("\n");
        assertTrue(lines[lines.length - 1].contains("adid=v1") && lines[lines.length - 1].contains("showtimes=1"));
    }

    /** Opens a video ad with none downloaded, which fetches and downloads v1 from the stand-in. */
    private void downloadVideoAd() throws Exception {
        openVideo();
        StandIn.await(() -> AdInfoStore.getAdById("v1") != null && AdInfoStore.getAdById("v1").getIsDownloadVideo() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
    }

    @Test
    public void aVideoThatEndsBeforeItsCountdownClosesOnce() throws Exception {
        downloadVideoAd();
        VideoAdView view = openVideo();
        String path = AdRequester.getVideoPath(AdInfoStore.getAdById("v1").getAdImageUrl());
        MediaPlayer player = player(path, 2600); // a countdown of 3
        shadowOf(view.videoView).getOnPreparedListener().onPrepared(player);
        // Completion before the countdown ends must close the ad once; the four idle seconds cover
        // the whole countdown, and showtimes stays 0.
        shadowOf(view.videoView).getOnCompletionListener().onCompletion(player);
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(List.of("opened false", "closed"), events);
        assertEquals(0, AdInfoStore.getAdById("v1").getShowTimes());
    }

    @Test
    public void aPlaybackErrorDeletesTheVideoAdAndCloses() throws Exception {
        downloadVideoAd();
        VideoAdView view = openVideo();
        // A playback error deletes the stored record synchronously, while the close runs only once
        // the looper idles.
        shadowOf(view.videoView).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertNull(AdInfoStore.getAdById("v1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("closed", events.get(events.size() - 1));
        assertNotSame(view, content.getChildAt(content.getChildCount() - 1));
    }
}
