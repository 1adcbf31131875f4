// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

import android.app.Activity;
import android.content.Intent;

/**
 * What the host calls on an ad adapter: setup and checks, preload and show, and the host
 * activity's life cycle, passed on to the ad SDK.
 */
public interface ITGSDKAD {

    /** The adapter's version. */
    String version();

    /** The ad network's name, the key of its params. */
    String name();

    /** The ad network's id in the host's reports. */
    String platformId();

    /** True when every param and declaration the ad network needs is in place. */
    boolean checkParams(TGSDKAD adInfo);

    /** Hands the adapter its params before anything else. */
    void init(TGSDKAD adInfo);

    void setADListener(ITGADListener listener);

    void setRewardVideoADListener(ITGRewardVideoADListener listener);

    void setADMonitorListener(ITGADMonitorListener listener);

    /** Starts loading ads of adConfig's kind; the listener hears when one is loaded. */
    void preload(Activity activity, TGSDKAD adInfo, TGSDKADConfig adConfig, ITGPreloadListener listener);

    /** True when an ad of adConfig's kind is ready to show. */
    boolean couldShow(TGSDKADConfig adConfig);

    /** Shows an ad of adConfig's kind; the listeners hear what follows. */
    void show(Activity activity, TGSDKAD adInfo, TGSDKADConfig adConfig);

    /** Loads again what was used or lost. */
    void reloadAd(Activity activity, TGSDKAD adInfo);

    /** The back key was pressed in the host activity. */
    void back(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
