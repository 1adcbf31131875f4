/*
 * Checks the splash ad flow against a local AdServer. preload() registers a Recorder as the SDK's
 * splash download listener, starts the SDK and waits for "ready true". The tests then show the
 * splash over the activity's content view, tap it, let it time out, and check the stored splash
 * and what a reset does to it. Recorder implements both SplashADEventListener and EventListener
 * and writes each callback into heard, so a test can assert the exact sequence of events.
 */
package com.dorrarex.SDK;

import static com.dorrarex.SDK.SdkTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private AdServer server;
    private Activity activity;
    private ViewGroup content;
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The splash view is added as a child of this content frame. Comparing child counts shows
        // when it is added and when it is removed.
        content = activity.findViewById(android.R.id.content);
    }

    @After
    public void tearDown() {
        // The download listener is held statically by SplashHelper, so it is cleared and does not
        // reach into the next test.
        SplashHelper.setDownloadEventListener(null);
        server.close();
    }

    /** Starts the SDK and waits until the splash download listener hears the image is ready. */
    private void preload() throws Exception {
        Dorrarex.sharedInstance().setSplashDownloadListener(recorder);
        SdkTestSupport.startSdk(activity, "app1", "user1");
        await(() -> heard.contains("ready true"));
    }

    @Test
    public void preloadedSplashShowsOverActivityReportsTapAndCloses() throws Exception {
        preload();
        SharedPreferences prefs = activity.getSharedPreferences("splash", Context.MODE_PRIVATE);
        assertEquals("301_401", prefs.getString("splash_adid", null));
        File image = new File(prefs.getString("splash_image_path", null));
        // The image is stored as splash_img in the preload directory, with the same bytes the
        // server served for splash1.png.
        assertEquals(AdCacheManager.getPreloadDirectory(activity) + "/splash_img", image.getPath());
        assertArrayEquals(server.fileBytes("splash1.png"), Files.readAllBytes(image.toPath()));

        String target = server.data().getJSONObject("splasherAd").getString("targetURL");
        SdkTestSupport.installBrowser(activity, target);

        int children = content.getChildCount();
        // startSplashAD returns false here even though the splash is then shown. The show arrives
        // through the listener, so the test waits for it.
        assertFalse(Dorrarex.sharedInstance().startSplashAD(activity, recorder));
        await(() -> heard.contains("show"));
        // The splash is appended after the children already there, so it sits at index children.
        View splash = content.getChildAt(children);
        assertTrue(splash instanceof ImageView);

        splash.performClick();
        // The browser is started from the application, so its shadow, not the activity's, holds
        // the intent.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(target, opened.getDataString());
        // A tap both opens the target and closes the splash, so "click" is followed by "close".
        assertEquals(Arrays.asList("ready true", "show", "click", "close"), heard);
        assertEquals(children, content.getChildCount());

        // Play, Action and Close go out together once the splash closes (type code + 200).
        await(() -> !server.received("reportSplashADStatus").isEmpty());
        JSONArray events = server.received("reportSplashADStatus").get(0).json().getJSONArray("events");
        assertEquals(3, events.length());
        int[] codes = {200, 206, 207};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], events.getJSONObject(i).getInt("eventType"));
            assertEquals(301, events.getJSONObject(i).getInt("campaignID"));
        }

        // Untouched, a splash ends by itself after its 5 seconds.
        Dorrarex.sharedInstance().startSplashAD(activity, recorder);
        await(() -> Collections.frequency(heard, "show") == 2);
        assertEquals(children + 1, content.getChildCount());
        // After 4 s no second close has come. One more second, 5 in total, closes the splash and
        // removes its view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, Collections.frequency(heard, "close"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, Collections.frequency(heard, "close"));
        assertEquals(children, content.getChildCount());

        // Its countdown has run out; a later start opens a new one, so its splash shows too.
        Dorrarex.sharedInstance().startSplashAD(activity, recorder);
        await(() -> Collections.frequency(heard, "show") == 3);
    }

    @Test
    public void splashOtherThanStoredIsNotShownAndResetMakesNoneAvailable() throws Exception {
        preload();
        // A splash ad for campaign 302 differs from the stored 301_401, and the server now offers
        // only that one.
        JSONObject other = new JSONObject(server.data().getJSONObject("splasherAd").toString());
        other.put("campaignID", 302);
        server.reply("requestStreamingSplashAD", 200, new JSONObject().put("splasherAd", other)
                .put("requestID", "r2").put("message", "OK").put("status", "200").toString());
        // Debug logging is turned on so the play log line can be awaited.
        ShadowLog.setLoggable("DorrarexDebug", Log.DEBUG);
        ShadowLog.setLoggable("Dorrarex", Log.DEBUG);

        int children = content.getChildCount();
        Dorrarex.sharedInstance().startSplashAD(activity, recorder);
        // The log line shows the play request was handled. heard still holding only "ready true"
        // then shows that no splash was shown.
        await(() -> ShadowLog.getLogsForTag(Dorrarex.TAG).stream().anyMatch(
                l -> l.msg.equals("DorrarexAPIModel :DORRAREX_API_MODEL_SPASHADPLAY")));
        assertEquals(Arrays.asList("ready true"), heard);
        assertEquals(children, content.getChildCount());

        assertTrue(SplashHelper.isSplashAvailable(activity));
        Dorrarex.sharedInstance().resetPreloadCache();
        // After the reset the stored splash is no longer reported as available.
        assertFalse(SplashHelper.isSplashAvailable(activity));
        // not only because resetPreloadCache also deletes the preload directory
        assertFalse(activity.getSharedPreferences("splash", Context.MODE_PRIVATE).contains("splash_adid"));
    }

    /**
     * One object serves as both the splash show listener and the download listener. onAdEnd drops
     * its two flags and records only the id.
     */
    private final class Recorder implements SplashADEventListener, EventListener {
        public void onShowSplashPresentView() {
            heard.add("show");
        }

        public void onSplashADClicked() {
            heard.add("click");
        }

        public void onSplashADClosed() {
            heard.add("close");
        }

        public void onShowSplashError(String message) {
            heard.add("error " + message);
        }

        public void onAdPlayableChanged(boolean playable) {
            heard.add("ready " + playable);
        }

        public void onAdStart(String id) {
            heard.add("start " + id);
        }

        public void onAdEnd(String id, boolean completed, boolean skipped) {
            heard.add("end " + id);
        }

        public void onAdUnavailable(String id) {
            heard.add("unavailable " + id);
        }
    }
}
