package com.ixderia.sgsdk.adsdk;

import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdCP;
import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TGSDKADTapjoyTest {

    private Activity activity;
    private TGSDKADTapjoy ad;
    private HostRecorder host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new TGSDKADTapjoy();
        host = new HostRecorder().attach(ad);
    }

    /**
     * Tapjoy stays connected for the rest of the run, so this is the only test that connects: a
     * failed connect lets the next preload try again, which then loads both placements.
     */
    @Test
    public void connectRetriesAfterFailureThenVideoPlaysWithAward() throws Exception {
        TGSDKAD noKey = HostRecorder.params("tapjoy", "TapjoyVideoPlacement", "video",
                "TapjoyInterstitialPlacement", "inter");
        ad.init(noKey);
        TGSDKADConfig video = new TGSDKADConfig(TGAdType3rdVideo, "s1");
        ad.show(activity, noKey, video);
        ad.preload(activity, noKey, video, host);
        host.await(1);
        assertEquals(Arrays.asList("showFailed: couldShow return false"), host.snapshot());

        TGSDKAD adInfo = HostRecorder.params("tapjoy", "TapjoySDKKey", "key", "TapjoyVideoPlacement", "video",
                "TapjoyInterstitialPlacement", "inter");
        ad.preload(activity, adInfo, video, host);
        assertEquals(Arrays.asList("showFailed: couldShow return false", "videoLoaded", "cpLoaded"), host.await(3));
        assertTrue(ad.couldShow(video) && ad.couldShow(new TGSDKADConfig(TGAdType3rdCP, "s2")));
        host.clear();

        ad.show(activity, adInfo, video);
        assertEquals(Arrays.asList("show", "complete", "award", "close", "videoLoaded"), host.await(5));
    }

    @Test
    public void checkParamsNeedsEveryKeyAndTheActivity() {
        TGSDKAD adInfo = HostRecorder.params("tapjoy", "TapjoySDKKey", "key", "TapjoyVideoPlacement", "video",
                "TapjoyInterstitialPlacement", "inter");
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = "com.tapjoy.TJAdUnitActivity";
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(ad.checkParams(adInfo));
        HostRecorder.params("tapjoy", "TapjoySDKKey", "key", "TapjoyVideoPlacement", "video");
        assertFalse(ad.checkParams(adInfo));
    }
}
