/*
 * Robolectric tests that drive the ad SDK against local HTTP servers. They cover initialization,
 * signed POST requests, failure codes, video download with MD5 checking, the ad store, the picture
 * cache and click-through launching. The static helpers init, answering and count are also called
 * from AdScreensTest. init clears AdSystem's singleton before each use, so every test gets a fresh
 * instance bound to its own Application. StandIn hit counts are compared against a count taken
 * beforehand rather than checked as absolute numbers.
 */
package com.dalsaria.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.dalsaria.ad.callback.AdJsonCallback;
import com.dalsaria.ad.callback.AdLoadImageCallback;
import com.dalsaria.ad.core.AdRequestSigner;
import com.dalsaria.ad.core.HashUtils;
import com.dalsaria.ad.entity.AdInfoEntity;
import com.dalsaria.ad.url.AdUrls;
import com.dalsaria.ad.utils.AdClickUtils;
import com.dalsaria.ad.utils.SpUtils;
import com.sun.net.httpserver.HttpServer;
import com.velmenex.testing.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * Robolectric supplies this Application for the current test, and init binds the SDK to it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** AdSystem.getInstance(app).init as the app calls it, with the SDK's singletons reset. */
    public static void init(Application app) throws Exception {
        // The StandIn servers must be up before init, because init itself sends a request (see the
        // city test).
        StandIn.start();
        // Nulling the private static instance field makes getInstance build a new AdSystem for
        // this Application instead of reusing one that holds an earlier test's context.
        Field instance = AdSystem.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // postRequestSendsSignedCommonParams expects these credentials: "key1" as appkey and
        // "secret1" as the signing suffix.
        AdSystem.getInstance(app).init("key1", "secret1");
    }

    /** A started server that answers every request with the JSON. */
    public static HttpServer answering(String json) throws Exception {
        // Port 0 lets the OS choose a free port, which callers read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any URL the SDK builds on this host gets the
        // same body.
        server.createContext("/", ex -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length, so multibyte text is
            // framed correctly; closing the body stream ends the exchange.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // Callers must stop the server with stop(0) when they are done.
        server.start();
        return server;
    }

    public static int count(String hits) {
        // The empty check is needed because "".split("\n") returns one empty element; for example,
        // "a\nb" counts 2 and "" counts 0.
        return hits.isEmpty() ? 0 : hits.split("\n").length;
    }

    /**
     * Dates are epoch-millisecond strings. An open date of 0 and a close date of Long.MAX_VALUE
     * put the current time inside the period, and ctime orders ads when the store picks the
     * newest.
     */
    static AdInfoEntity ad(String id, String ctime, long open, long close) {
        AdInfoEntity ad = new AdInfoEntity();
        ad.setAdId(id);
        ad.setAdImageUrl(StandIn.BASE + "/ad/files/splash1.png");
        ad.setCtime(ctime);
        ad.setOpendate(String.valueOf(open));
        ad.setClosedate(String.valueOf(close));
        return ad;
    }

    /**
     * code starts at -1 so a wait on code != -1 tells when onFail has run; body stays null until
     * onSuccess.
     */
    static class Json implements AdJsonCallback {
        String body;
        int code = -1;
        String msg;

        public void onSuccess(String url, String json) { body = json; }
        public void onFail(int c, String m) { code = c; msg = m; }
    }

    @Test
    public void initMakesFoldersOpensTheStoreAndAsksForTheCityOncePerDay() throws Exception {
        StandIn.start(80); // api.map.baidu.com resolves here (stubs/hosts)
        // Earlier tests may already have hit this path, so the count is taken before init.
        int before = count(StandIn.hits(80, "/location/ip"));
        init(app);
        assertTrue(new File(AdConfig.videoCacheDir).isDirectory());
        assertTrue(new File(AdConfig.imageCacheDir).isDirectory());
        assertTrue(AdInfoStore.getInstance(app).getSavedAd() == null);
        // The city is written to shared preferences asynchronously, so the test waits for it
        // before asking again.
        StandIn.await(() -> "Hangzhou".equals(SpUtils.get(app, "adcity", "")));
        // A second request on the same day must not reach the server; the 300 ms sleep gives any
        // such request time to land before the count is checked.
        AdRequester.getInstance(app).requestCityIfNeeded();
        Thread.sleep(300);
        assertEquals(before + 1, count(StandIn.hits(80, "/location/ip")));
    }

    @Test
    public void postRequestSendsSignedCommonParams() throws Exception {
        init(app);
        // fillCommonParams reads the city from preferences, so it is stored first, and the "city"
        // assertion below depends on it.
        SpUtils.put(app, "adcity", "Suzhou");
        Map<String, String> params = new HashMap<>();
        AdRequester.getInstance(app).fillCommonParams(params);
        params.put("adtype", "1");
        Json json = new Json();
        // adtype is added before signing so that the signature covers it.
        AdRequester.getInstance(app).postRequest(AdUrls.SPLASH_AD_URL, AdRequestSigner.sign(params), json);
        StandIn.await(() -> json.body != null);
        assertTrue(json.body.contains("\"adid\":\"s1\""));

        // The newest line of the hit log is this request, and its form body follows the last
        // space.
        String[] hits = StandIn.hits("/ad/splash").split("\n");
        String body = hits[hits.length - 1];
        Map<String, String> sent = new TreeMap<>();
        // Each pair is split at the first '=' only, so values that contain '=' stay whole before
        // URL-decoding.
        for (String pair : body.substring(body.lastIndexOf(' ') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            sent.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        assertEquals("key1", sent.get("appkey"));
        assertEquals(app.getPackageName(), sent.get("packagename"));
        assertEquals("7", sent.get("version"));
        assertEquals("standin", sent.get("channel"));
        assertEquals("Suzhou", sent.get("city"));
        // appid is expected to be the hash of deviceid, package name and appkey concatenated in
        // that order.
        assertEquals(HashUtils.hash(sent.get("deviceid") + app.getPackageName() + "key1"), sent.get("appid"));
        assertTrue(sent.containsKey("devicename"));
        // sign is removed before the plain text is rebuilt, because the signature cannot cover
        // itself.
        String sign = sent.remove("sign");
        StringBuilder plain = new StringBuilder();
        // TreeMap iterates keys in ascending order, so plain is, for example,
        // "adtype=1&appid=…&appkey=key1…", and the expected sign is the hash of plain followed by
        // "secret1".
        sent.forEach((k, v) -> plain.append(plain.length() > 0 ? "&" : "").append(k).append('=').append(v));
        assertEquals(HashUtils.hash(plain + "secret1"), sign);
    }

    @Test
    public void aNonZeroCodeFailsAndNoNetworkFailsAtOnce() throws Exception {
        init(app);
        // A non-zero code in a well-formed answer must reach onFail with the server's own code and
        // msg.
        HttpServer server = answering("{\"code\":2,\"msg\":\"appkey not exist\"}");
        Json json = new Json();
        AdRequester.getInstance(app).postRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                new HashMap<>(), json);
        StandIn.await(() -> json.code != -1);
        server.stop(0);
        assertEquals(2, json.code);
        assertEquals("appkey not exist", json.msg);

        // With no active network, postRequest fails synchronously, which is why the offline
        // assertions need no await: 10001 comes with "NET_ERROR".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Json offline = new Json();
        AdRequester.getInstance(app).postRequest(AdUrls.AD_LIST_URL, new HashMap<>(), offline);
        assertEquals(10001, offline.code);
        assertEquals("NET_ERROR", offline.msg);
    }

    @Test
    public void downloadVideoKeepsAFileWhoseMd5Matches() throws Exception {
        init(app);
        String url = StandIn.BASE + "/ad/files/video1.mp4";
        // The expected MD5 is computed from the same file that StandIn serves.
        String md5 = HashUtils.fileMd5("stubs/data/ad/files/video1.mp4");
        AdInfoEntity good = ad("v1", "1", 0, Long.MAX_VALUE);
        good.setMd5(md5);
        // The ad is stored first so that downloadVideo has a record whose isDownloadVideo flag it
        // can set.
        AdInfoStore.getInstance(app).saveOrUpdate(good);
        String path = AdRequester.getVideoPath(url);
        AdRequester.getInstance(app).downloadVideo(app, url, path, good);
        StandIn.await(() -> AdInfoStore.getAdById("v1").getIsDownloadVideo() == 1);
        assertEquals(md5, HashUtils.fileMd5(path));

        AdInfoEntity bad = ad("v2", "2", 0, Long.MAX_VALUE);
        // "0123" cannot equal the file's MD5, so the downloaded file is removed and the flag stays
        // 0.
        bad.setMd5("0123");
        AdInfoStore.getInstance(app).saveOrUpdate(bad);
        String other = AdConfig.videoCacheDir + "/other.mp4";
        AdRequester.getInstance(app).downloadVideo(app, url, other, bad);
        StandIn.await(() -> !new File(other).exists());
        assertEquals(0, AdInfoStore.getAdById("v2").getIsDownloadVideo());
    }

    @Test
    public void storeSavesUpdatesFindsDeletesAndPicksTheNewestInPeriod() throws Exception {
        // Only the store is initialized here, so this test needs no servers.
        AdInfoStore.init(app);
        AdInfoStore store = AdInfoStore.getInstance(app);
        long now = System.currentTimeMillis();
        // The double quote in the id checks that saving and lookup by id work with quote
        // characters.
        AdInfoEntity old = ad("a\"1", "100", 0, now + 60000);
        AdInfoStore.saveAd(old);
        assertTrue(old.getId() > 0);
        AdInfoEntity newer = ad("a2", "200", 0, now + 60000);
        store.saveOrUpdate(newer);
        AdInfoEntity expired = ad("a3", "300", 0, now - 1000);
        store.saveOrUpdate(expired);
        // An ad with an empty picture URL is not stored, so the lookup below returns null.
        AdInfoEntity noPicture = ad("a4", "400", 0, now + 60000);
        noPicture.setAdImageUrl("");
        store.saveOrUpdate(noPicture);
        assertNull(AdInfoStore.getAdById("a4"));

        // The ads already have records, so saveOrUpdate updates them with the new flags instead of
        // adding duplicates.
        for (AdInfoEntity ad : new AdInfoEntity[]{old, newer, expired}) {
            ad.setIsSave(1);
            ad.setIsDownloadVideo(1);
            store.saveOrUpdate(ad);
        }
        assertEquals(1, AdInfoStore.getAdById("a\"1").getIsSave());
        // Among the in-period ads, a2 (ctime 200) beats a"1 (ctime 100); a3 has the highest ctime
        // (300) but has expired.
        assertEquals("a2", store.getSavedAd().getAdId());
        assertEquals("a2", store.getDownloadedAd().getAdId());
        AdInfoStore.deleteAd("a2");
        assertNull(AdInfoStore.getAdById("a2"));
        // With a2 deleted, a"1 is the newest in-period ad left.
        assertEquals("a\"1", store.getSavedAd().getAdId());
        AdInfoStore.clearAds();
        assertNull(store.getSavedAd());
        assertNull(AdInfoStore.getAdById(""));
    }

    @Test
    public void viewManagerPreloadsShowsFromCacheAndDeletes() throws Exception {
        init(app);
        String one = StandIn.BASE + "/ad/files/splash1.png";
        String two = StandIn.BASE + "/ad/files/splash2.png";
        AdInfoEntity ad = ad("p1", "1", 0, Long.MAX_VALUE);
        // A comma-separated URL list gives the ad two pictures.
        ad.setAdImageUrl(one + "," + two);
        AdInfoStore.getInstance(app).saveOrUpdate(ad);
        AdViewManager.getInstance(app).preloadAd(app, "p1");
        StandIn.await(() -> AdInfoStore.getAdById("p1").getIsSave() == 1);
        // Cached pictures are named by the hash of their URL.
        File cached = new File(AdConfig.imageCacheDir, HashUtils.hash(two));
        assertTrue(cached.isFile());

        // a cached picture shows without the network: its server copy is gone
        String offline = "http://127.0.0.1:9/gone.png";
        Files.copy(cached.toPath(), Paths.get(AdConfig.imageCacheDir, HashUtils.hash(offline)));
        ImageView view = new ImageView(app);
        String[] result = new String[1];
        AdLoadImageCallback callback = new AdLoadImageCallback() {
            public void onLoadImageSuccess(android.graphics.Bitmap bitmap, String url) { result[0] = "ok " + url; }
            public void onLoadImageFail(int code, String msg) { result[0] = "fail"; }
        };
        AdViewManager.getInstance(app).loadImage(view, offline, callback);
        StandIn.await(() -> result[0] != null);
        assertEquals("ok " + offline, result[0]);
        assertNotNull(view.getDrawable());

        // deleteCache also takes a comma-separated list; both cache files go, including the one
        // named after the second picture.
        AdViewManager.getInstance(app).deleteCache(offline + "," + two);
        assertFalse(cached.exists());
        result[0] = null;
        AdViewManager.getInstance(app).loadImage(view, offline, callback);
        StandIn.await(() -> result[0] != null);
        assertEquals("fail", result[0]);
    }

    @Test
    public void launchAppStartsTheNamedClassOrAction() {
        // Params are comma-separated key:value items. The params value holds semicolon-separated
        // name:value extras, and a bare "flag" with no value is tolerated. h5Prefix, h5Url and
        // h5Suffix are concatenated into the extra named by h5Name.
        String params = "class:com.velmenex.mobile.MainActivity,params:from:splash;level:3;flag,"
                + "h5Name:url,h5Prefix:www.,h5Url:example.com/x,h5Suffix:?a=1";
        assertTrue(AdClickUtils.handleClick(app, params));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.velmenex.mobile.MainActivity", started.getComponent().getClassName());
        assertEquals("splash", started.getStringExtra("from"));
        assertEquals("3", started.getStringExtra("level"));
        assertEquals("www.example.com/x?a=1", started.getStringExtra("url"));

        // An implicit intent resolves only to an activity whose filter has the action and the
        // DEFAULT category, so both the activity and the filter are registered.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, "com.example.Show"));
        IntentFilter filter = new IntentFilter("com.example.SHOW");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, "com.example.Show"), filter);
        AdSystem.launchApp(app, "actionName:com.example.SHOW,params:id:9");
        started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.SHOW", started.getAction());
        assertEquals("9", started.getStringExtra("id"));

        // An action that no activity handles makes handleClick return false.
        assertFalse(AdClickUtils.handleClick(app, "actionName:com.example.NONE"));
        AdSystem.launchApp(app, "class:com.velmenex.mobile.Missing");
        assertFalse(AdClickUtils.canLaunch(app, ""));
        // A missing class, an unknown action and an empty string must together have started
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
