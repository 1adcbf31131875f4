package com.ixderia.sgsdk.adsdk;

import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdAward;
import static com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig.TGAdType.TGAdType3rdCP;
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
public class TGSDKADChartboostTest {

    private Activity activity;
    private TGSDKAD adInfo;
    private TGSDKADChartboost ad;
    private HostRecorder host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        adInfo = HostRecorder.params("chartboost", "ChartboostAppId", "app", "ChartboostAppSignature", "sig");
        ad = new TGSDKADChartboost();
        ad.init(adInfo);
        host = new HostRecorder().attach(ad);
    }

    @Test
    public void rewardedVideoPlaysWithAwardAndCachesTheNext() throws Exception {
        TGSDKADConfig award = new TGSDKADConfig(TGAdType3rdAward, "s1");
        ad.preload(activity, adInfo, award, host);
        assertEquals(Arrays.asList("videoLoaded"), host.await(1));
        assertTrue(ad.couldShow(award));

        ad.show(activity, adInfo, award);
        assertEquals(Arrays.asList("videoLoaded", "show", "award", "complete", "close", "videoLoaded"), host.await(6));
    }

    @Test
    public void shownInterstitialCachesTheNextInsteadOfShowingIt() throws Exception {
        TGSDKADConfig cp = new TGSDKADConfig(TGAdType3rdCP, "s2");
        ad.preload(activity, adInfo, cp, host);
        host.await(1);
        ad.show(activity, adInfo, cp);
        assertEquals(Arrays.asList("cpLoaded", "show", "close", "cpLoaded"), host.await(4));
    }

    /** A rewarded video closed early earns nothing; a click earns the award as completion does. */
    @Test
    public void awardNeedsCompletionOrClick() {
        ad.didDisplayRewardedVideo("Default");
        ad.didCloseRewardedVideo("Default");
        ad.didDisplayRewardedVideo("Default");
        ad.didClickRewardedVideo("Default");
        ad.didCloseRewardedVideo("Default");
        assertEquals(Arrays.asList("show", "awardFailed", "close", "show", "click", "award", "complete", "close"),
                host.snapshot());
    }

    @Test
    public void loadFailureGoesToTheMonitor() throws Exception {
        TGSDKAD noStart = HostRecorder.params("chartboost", "ChartboostAppId", "app");
        ad.preload(activity, noStart, new TGSDKADConfig(TGAdType3rdCP, "s2"), host);
        assertEquals(Arrays.asList("fetchFailed: Chartboost didFailToLoadInterstitial : Default - SESSION_NOT_STARTED"),
                host.await(1));
    }

    @Test
    public void checkParamsNeedsEveryKeyAndTheActivity() {
        assertFalse(ad.checkParams(adInfo));
        ActivityInfo info = new ActivityInfo();
        info.packageName = activity.getPackageName();
        info.name = "com.chartboost.sdk.CBImpressionActivity";
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(ad.checkParams(adInfo));
        HostRecorder.params("chartboost", "ChartboostAppId", "app");
        assertFalse(ad.checkParams(adInfo));
    }
}
