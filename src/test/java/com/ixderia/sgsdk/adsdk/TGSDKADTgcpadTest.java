package com.ixderia.sgsdk.adsdk;

import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdCP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.util.Arrays;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TGSDKADTgcpadTest {

    private AdServer server;
    private Activity activity;
    private TGSDKAD adInfo;
    private TGSDKADTgcpad ad;
    private TGSDKADConfig config;
    private HostRecorder host;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adInfo = HostRecorder.params("tgcpad");
        ad = new TGSDKADTgcpad();
        ad.init(adInfo);
        host = new HostRecorder().attach(ad);
        config = new TGSDKADConfig(TGAdType3rdCP, "s3");
        config.img = server.fileUrl("cpad.png");
        config.hashimg = "cpadhash";
        config.url = "http://127.0.0.1/cpad-link";
        config.toappid = "app7";
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void preloadDownloadsTheImageIntoTheCache() throws Exception {
        ad.preload(activity, adInfo, config, host);
        assertEquals(Arrays.asList("cpLoaded"), host.await(1));
        assertTrue(new File(TGSDKUtil.localCachePath(), "cpadhash").length() > 0);
        // A cached image is loaded at once, with no second download.
        ad.preload(activity, adInfo, config, host);
        assertEquals(Arrays.asList("cpLoaded", "cpLoaded"), host.snapshot());
        assertEquals(1, server.received("files").size());
    }

    /** A download that is no image caches nothing, so the ad stays unshowable. */
    @Test
    public void preloadOfNoImageCachesNothing() throws Exception {
        config.img = server.fileUrl("video1.mp4");
        config.hashimg = "videohash";
        // As on a device, bytes that are no image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ad.preload(activity, adInfo, config, host);
        assertEquals(Arrays.asList("fetchFailed: TGCPAD image decode fail"), host.await(1));
        assertFalse(ad.couldShow(config));
    }

    @Test
    public void showBeforePreloadFails() {
        assertFalse(ad.couldShow(config));
        ad.show(activity, adInfo, config);
        assertEquals(Arrays.asList("showFailed: adinfo is null"), host.snapshot());
    }

    /** showtimes counts the earlier showings against showlimit; a limit of 0 means none. */
    @Test
    public void showStopsAtShowLimit() throws Exception {
        config.showtimes = 1;
        config.showlimit = 2;
        ad.preload(activity, adInfo, config, host);
        host.await(1);
        ad.show(activity, adInfo, config);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TGCPADActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(new File(TGSDKUtil.localCachePath(), "cpadhash").getAbsolutePath(), intent.getStringExtra("file"));
        assertEquals("http://127.0.0.1/cpad-link", intent.getStringExtra("link"));

        assertFalse(ad.couldShow(config));
        ad.show(activity, adInfo, config);
        assertEquals(Arrays.asList("cpLoaded", "showFailed: adinfo is null"), host.snapshot());
        config.showlimit = 0;
        assertTrue(ad.couldShow(config));
    }

    @Test
    public void tapOpensTheLinkAndAwardsCloseAndBackDoNot() throws Exception {
        ad.preload(activity, adInfo, config, host);
        host.await(1);

        Activity screen = showScreen();
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(0).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/cpad-link", view.getDataString());
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("cpLoaded", "show", "award", "click", "close"), host.snapshot());

        host.clear();
        screen = showScreen();
        root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Button close = (Button) root.getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("show", "awardFailed", "close"), host.snapshot());

        // The back key ends the showing as the close button does.
        host.clear();
        screen = showScreen();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("show", "awardFailed", "close"), host.snapshot());
    }

    /** Shows the ad and builds the screen that the show started. */
    private Activity showScreen() {
        ad.show(activity, adInfo, config);
        return Robolectric.buildActivity(TGCPADActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }
}
