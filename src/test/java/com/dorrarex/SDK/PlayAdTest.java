/*
 * Drives the SDK's video ad flow from start to finish under Robolectric against a local AdServer
 * that setUp starts after resetting the SDK's singletons. Each test starts the SDK through
 * start(), waits with await and waitForFetched for downloads and main-looper callbacks, and then
 * checks cached files, started intents and the requests the server received. The shared recorder
 * turns every EventListener callback into one string in heard, and last() reads the newest entry,
 * so assertions on refusal reasons depend on callback order. tearDown cancels downloads before
 * closing the server, so pending downloads stop before the server they read from goes away.
 */
package com.dorrarex.SDK;

import static com.dorrarex.SDK.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dorrarex.SDK.service.DorrarexService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/**
 * Video ads against the ad-server stand-in: preload and download, fetching an ad into its screen,
 * the screen's events through DorrarexService, fetchAD's refusals and files whose md5 does not
 * match.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayAdTest {
    /**
     * Full entry heard when fetchAD refuses because no ad is ready. It already carries the
     * "unavailable " prefix that onAdUnavailable adds, so it is compared with last() as it stands.
     */
    private static final String NOT_READY = "unavailable current time not AD item ready, please wait a moment";

    private AdServer server;
    private Activity activity;
    /**
     * Written from SDK callbacks while await polls it from the test thread, so a copy-on-write
     * list is used and each read sees a complete list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback becomes one string: "start <id>", "end <id> <completed> <clicked>",
     * "unavailable <reason>" or "playable <bool>". The tests match these strings exactly.
     */
    private final EventListener recorder = new EventListener() {
        @Override
        public void onAdStart(String id) {
            heard.add("start " + id);
        }

        @Override
        public void onAdEnd(String id, boolean completed, boolean clicked) {
            heard.add("end " + id + " " + completed + " " + clicked);
        }

        @Override
        public void onAdUnavailable(String reason) {
            heard.add("unavailable " + reason);
        }

        @Override
        public void onAdPlayableChanged(boolean playable) {
            heard.add("playable " + playable);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        // setup() brings the activity to resumed. Its shadow then records the services and screens
        // the SDK starts from it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AdCacheManager.getInstance().cancelDownloads();
        server.close();
    }

    @Test
    public void preloadedAdPlaysInItsScreenAndReportsThroughService() throws Exception {
        start();
        assertEquals(DorrarexService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // "playable true" alone is not enough for the file checks. waitForFetched also waits until
        // the download thread is done with video1.mp4.
        await(() -> heard.contains("playable true"));
        waitForFetched("video1.mp4");
        // Off wifi only the first ad is fetched: its endcard unpacked, its video in cache.
        String dir = AdCacheManager.getPreloadDirectory(activity);
        assertArrayEquals(server.fileBytes("video1.mp4"), Files.readAllBytes(new File(dir, "cache/video1.mp4").toPath()));
        assertTrue(new File(dir, "101_201/endcard/index.html").isFile());
        assertFalse(new File(dir, "cache/video2.mp4").exists());
        assertTrue(Dorrarex.sharedInstance().hasPreloadAD());

        // The ad data ties these values together: adid "101_201" goes with campaignID 101 here and
        // creativeID 201 in the reported events.
        assertTrue(Dorrarex.sharedInstance().fetchAD());
        Intent intent = SdkTestSupport.nextStartedActivity(activity);
        assertEquals(FullScreenADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("101_201", intent.getStringExtra("adid"));
        assertEquals(dir + "/cache/video1.mp4", intent.getStringExtra("path"));
        assertEquals(server.fileUrl("video1.mp4"), intent.getStringExtra("mp4URL"));
        assertFalse(intent.getBooleanExtra("isStreamingVideo", true));
        assertEquals(dir + "/101_201/endcard/index.html", intent.getStringExtra("endcard"));
        assertEquals(101L, intent.getLongExtra("campaignID", 0));
        assertFalse(intent.getBooleanExtra("isPortrait", true));
        assertEquals(1, intent.getIntExtra("iecOrientionType", 0));
        assertEquals(5, intent.getIntExtra("close_show_time", 0));
        // No signature is made for the ad screen, so its check stops it.
        try {
            // create() runs the screen's lifecycle and fails. thrownIn walks the whole cause
            // chain, so the test passes whichever exception wraps the failure from checkSignature.
            Robolectric.buildActivity(FullScreenADActivity.class, intent).create();
            fail("the signature check let the ad screen through");
        } catch (RuntimeException e) {
            assertTrue(thrownIn(e, "checkSignature"));
        }

        String actionUrl = server.data().getString("actionURL");
        // The Action event opens actionURL. Without a resolvable browser there would be nothing to
        // start, and the check that the next started activity has actionURL as its data would
        // fail.
        SdkTestSupport.installBrowser(activity, actionUrl);

        // The service's binder is used in-process. asInterface returns the local stub, so
        // sendEvent runs on the test thread.
        IAdService service = IAdService.Stub.asInterface(
                Robolectric.buildService(DorrarexService.class).create().get().onBind(new Intent()));
        // Play, then Action with value 3, then Close. The Action sends an "action" request, and
        // after the Close a single reportStatus carries all three events in the order they were
        // sent.
        service.sendEvent(AdEventType.AD_EVENT_TYPE_Play.getCode(), 0);
        service.sendEvent(AdEventType.AD_EVENT_TYPE_Action.getCode(), 3);
        service.sendEvent(AdEventType.AD_EVENT_TYPE_Close.getCode(), 0);
        await(() -> !server.received("reportStatus").isEmpty());
        JSONObject action = server.received("action").get(0).json();
        assertEquals(101, action.getInt("campaignID"));
        assertEquals(actionUrl, SdkTestSupport.nextStartedActivity(activity).getDataString());
        JSONArray events = server.received("reportStatus").get(0).json().getJSONArray("events");
        assertEquals(3, events.length());
        // The expected event types follow the send order, and every entry is tied to creative 201.
        int[] codes = {100, 106, 107};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], events.getJSONObject(i).getInt("eventType"));
            assertEquals(201, events.getJSONObject(i).getInt("creativeID"));
        }
        // Closing after an Action gives completed false and clicked true in the end callback.
        assertTrue(heard.containsAll(Arrays.asList("start 101_201", "end 101_201 false true")));

        // The played ad goes to the server with its play counted, and the interstitial screen is
        // given the video's size.
        assertTrue(Dorrarex.sharedInstance().fetchInterstitialAD());
        intent = SdkTestSupport.nextStartedActivity(activity);
        assertEquals(InterstitialFADActivity.class.getName(), intent.getComponent().getClassName());
        // The interactive endcard archive is looked for where the downloads put it.
        assertEquals(dir + "/cache", new File(intent.getStringExtra("iecZipPath")).getParent());
        // Index 1 is the second requestStreamingAd the server received. Its preloadvideos list
        // reports the ad just played with playCount 1.
        JSONObject request = server.received("requestStreamingAd").get(1).json();
        assertTrue(request.getJSONObject("options").getBoolean("ShowADOptionKeyInterstitialAD"));
        JSONObject sample = request.getJSONArray("preloadvideos").getJSONObject(0);
        assertEquals(101, sample.getInt("campaignID"));
        assertEquals(1, sample.getInt("playCount"));
        // Built with get() and no create(), so no lifecycle method runs. createVideoFragment is
        // called on the bare instance.
        InterstitialFADActivity screen = Robolectric.buildActivity(InterstitialFADActivity.class, intent).get();
        Fragment video = screen.createVideoFragment("file:///v.mp4", 5);
        assertEquals("inter", video.getArguments().getString("param2"));
        assertEquals(1280, video.getArguments().getInt("videoWidth"));
        assertEquals(720, video.getArguments().getInt("videoHeight"));
    }

    @Test
    public void fetchRefusesAndTellsWhy() throws Exception {
        // The round trip through toString gives an independent copy, so these edits do not change
        // the server's stored data.
        JSONObject config = new JSONObject(server.data().getJSONObject("config").toString());
        // A 600 s interval guarantees that a second fetch after one finished play is refused
        // within the test's run time.
        config.getJSONObject("config").put("playInterval", 600);
        // Network code 1 lets the lists come over mobile data, the only network here.
        config.getJSONObject("config").put("networkCode", 1);
        server.reply("active", 200, config.put("message", "OK").put("status", "200").toString());
        // Before startWithAppID, fetchAD refuses.
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        start();

        // Nothing downloaded yet: the main looper has not run the start's answers.
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        assertEquals(NOT_READY, last());
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the SDK refuses the interstitial for that reason. The old info is
        // put back so the later downloads can run.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Dorrarex.sharedInstance().fetchInterstitialAD());
        assertEquals("unavailable network is not ready, please check network is connection", last());
        shadowOf(cm).setActiveNetworkInfo(network);

        await(() -> heard.contains("playable true"));
        assertTrue(Dorrarex.sharedInstance().fetchAD());
        // While the first ad plays, a second fetch is refused.
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        assertEquals("unavailable is ad playing , please wait play ad finished", last());
        SdkTestSupport.nextStartedActivity(activity);
        // The Close reported directly through the SDK ends the play. The "end" entry is awaited
        // before the interval refusal is checked.
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Close, 0);
        await(() -> last().startsWith("end"));
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        assertEquals("unavailable play ad time interval not yet exceeded.", last());

        // A reset forgets the downloaded ads and asks for the list again.
        int listRequests = server.received("requestAd").size();
        Dorrarex.sharedInstance().resetPreloadCache();
        // Checked without waiting: the reset reports "playable false" before it returns.
        assertEquals("playable false", last());
        assertFalse(Dorrarex.sharedInstance().hasPreloadAD());
        assertFalse(Dorrarex.sharedInstance().isAdPlayable());
        await(() -> server.received("requestAd").size() > listRequests);
    }

    @Test
    public void videoFailingMd5StreamsAndOnlyPreloadRefusesIt() throws Exception {
        // The served bytes no longer match the md5 in the ad data, so the cached copy is rejected.
        server.replaceFile("video1.mp4", "not the video".getBytes());
        start();
        await(() -> heard.contains("playable true"));
        waitForFetched("video1.mp4");
        String dir = AdCacheManager.getPreloadDirectory(activity);
        assertFalse(new File(dir, "cache/video1.mp4").exists());
        // The partial download is removed too, not only the final file.
        assertFalse(new File(dir, "cache/video1.mp4.part").exists());
        assertFalse(Dorrarex.sharedInstance().hasPreloadAD());

        // Only downloaded ads count in preload-only mode.
        Dorrarex.sharedInstance().setIsOnlyPreload(true);
        // Switching to preload-only reports "playable false", because the ad has no downloaded
        // video.
        await(() -> last().equals("playable false"));
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        assertEquals(NOT_READY, last());

        // Online, the endcard is enough: the video streams from its URL.
        Dorrarex.sharedInstance().setIsOnlyPreload(false);
        await(() -> last().equals("playable true"));
        assertTrue(Dorrarex.sharedInstance().fetchAD());
        Intent intent = SdkTestSupport.nextStartedActivity(activity);
        // The screen is told to stream and is given the video's server URL instead of a local
        // path.
        assertTrue(intent.getBooleanExtra("isStreamingVideo", false));
        assertEquals(server.fileUrl("video1.mp4"), intent.getStringExtra("mp4URL"));
    }

    @Test
    public void endcardFailingMd5LeavesAdNotReady() throws Exception {
        // Only the endcard fails its md5 check. The video still downloads, but the ad never
        // becomes playable.
        server.replaceFile("endcard1.zip", "not the endcard".getBytes());
        start();
        waitForFetched("video1.mp4");
        String dir = AdCacheManager.getPreloadDirectory(activity);
        assertTrue(new File(dir, "cache/video1.mp4").isFile());
        assertFalse(new File(dir, "cache/endcard1.zip").exists());
        assertFalse(new File(dir, "101_201/endcard").exists());
        assertFalse(Dorrarex.sharedInstance().isAdPlayable());
        assertFalse(heard.contains("playable true"));
        assertFalse(Dorrarex.sharedInstance().fetchAD());
        assertEquals(NOT_READY, last());
    }

    @Test
    public void resetDeletesThePreloadFoldersAndLeavesNoneUnderAnotherName() throws Exception {
        start();
        waitForFetched("video1.mp4");
        File dir = new File(AdCacheManager.getPreloadDirectory(activity));
        assertTrue(new File(dir, "101_201/endcard/index.html").isFile());
        // Nothing comes to be fetched again after the reset.
        server.reply("requestAd", 500, "{\"status\":\"500\",\"message\":\"down\"}");
        server.reply("requestSplashAD", 500, "{\"status\":\"500\",\"message\":\"down\"}");
        Dorrarex.sharedInstance().resetPreloadCache();
        // A folder is renamed before it is deleted, and can be deleted only once it is empty.
        await(() -> !new File(dir, "cache/video1.mp4").exists()
                && dir.getParentFile().list((parent, name) -> name.matches("DorrarexAD\\d+")).length == 0);
    }

    /** Starts the SDK and sends the sticky connectivity broadcast that Android would deliver. */
    private void start() {
        // Registered before the SDK starts, so the first playable change is heard.
        Dorrarex.sharedInstance().addEventListeners(recorder);
        SdkTestSupport.startSdk(activity, "app1", "user1");
    }

    private String last() {
        // Returns an empty string when nothing has been heard, so equals and startsWith checks
        // inside await keep polling instead of throwing.
        return heard.isEmpty() ? "" : heard.get(heard.size() - 1);
    }

    /** Waits until the stand-in has served the file and the download thread is done with it. */
    private void waitForFetched(String name) throws Exception {
        // The server having served the file is not enough, because the download thread may still
        // be writing or checking it.
        await(() -> server.received("files").stream().anyMatch(r -> r.path.endsWith("/" + name)));
        // Reflection reaches the private executor of AdCacheManager's downloader.
        Field downloader = AdCacheManager.class.getDeclaredField("downloader");
        downloader.setAccessible(true);
        Field executor = DownloadManager.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(downloader.get(AdCacheManager.getInstance())))
                .submit(() -> { }).get(20, TimeUnit.SECONDS);
        // Runs the callbacks the download thread posted to the main looper, such as playable
        // changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns true at the first stack frame of e or of any cause whose method name equals method.
     * Returns false once the cause chain ends with no match.
     */
    private static boolean thrownIn(Throwable e, String method) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }
}
