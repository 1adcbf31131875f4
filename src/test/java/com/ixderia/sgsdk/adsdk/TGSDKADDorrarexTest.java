package com.ixderia.sgsdk.adsdk;

import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdAward;
import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dorrarex.SDK.AdEventType;
import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.SdkTestSupport;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TGSDKADDorrarexTest {

    private AdServer server;
    private Activity activity;
    private TGSDKAD adInfo;
    private TGSDKADDorrarex ad;
    private HostRecorder host;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adInfo = HostRecorder.params("dorrarex", "DorrarexAppID", "app1", "DorrarexSecretKey", "user1");
        ad = new TGSDKADDorrarex();
        ad.init(adInfo);
        host = new HostRecorder().attach(ad);
    }

    @After
    public void tearDown() {
        ad.onDestroy(activity);
        server.close();
    }

    /**
     * The award type plays through fetchAD, the video type through fetchInterstitialAD; the ad
     * screen's Close ends either, with the award when the video finished or was clicked.
     */
    @Test
    public void preloadedAdsPlayWithTheAwardRule() throws Exception {
        TGSDKADConfig award = new TGSDKADConfig(TGAdType3rdAward, "s1");
        ad.show(activity, adInfo, award);
        ad.preload(activity, adInfo, award, host);
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Arrays.asList("showFailed: couldShow return false", "videoLoaded"), host.await("videoLoaded"));
        assertTrue(ad.couldShow(award));
        host.clear();

        ad.show(activity, adInfo, award);
        assertEquals("com.dorrarex.SDK.FullScreenADActivity",
                SdkTestSupport.nextStartedActivity(activity).getComponent().getClassName());
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Play, 0);
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Finished, 1);
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Close, 1);
        assertEquals(Arrays.asList("show", "award", "complete", "close", "videoLoaded"), host.await("close"));
        host.clear();

        ad.show(activity, adInfo, new TGSDKADConfig(TGAdType3rdVideo, "s2"));
        assertEquals("com.dorrarex.SDK.InterstitialFADActivity",
                SdkTestSupport.nextStartedActivity(activity).getComponent().getClassName());
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Play, 0);
        Dorrarex.sharedInstance().adEventReport(AdEventType.AD_EVENT_TYPE_Close, 0.2f);
        assertEquals(Arrays.asList("show", "awardFailed", "close", "videoLoaded"), host.await("close"));
    }

    /** After the host's screen is destroyed and made again, the next preload hears the SDK again. */
    @Test
    public void preloadAfterDestroyHearsTheSdkAgain() throws Exception {
        TGSDKADConfig award = new TGSDKADConfig(TGAdType3rdAward, "s1");
        ad.preload(activity, adInfo, award, host);
        activity.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.await("videoLoaded");
        host.clear();
        ad.onDestroy(activity);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.preload(activity, adInfo, award, host);
        assertEquals(Arrays.asList("videoLoaded"), host.await("videoLoaded"));
    }

    @Test
    public void checkParamsNeedsEveryKey() {
        assertTrue(ad.checkParams(adInfo));
        HostRecorder.params("dorrarex", "DorrarexAppID", "app1");
        assertFalse(ad.checkParams(adInfo));
    }
}
