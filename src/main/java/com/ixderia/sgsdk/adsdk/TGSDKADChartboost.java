/*
 * Adapts the static Chartboost API to the ITGSDKAD contract, with the object itself registered as
 * the Chartboost delegate so that the SDK's cache, display, click, close and failure callbacks
 * arrive on it. preload starts the SDK on its first call and caches the "Default" location for the
 * requested type, couldShow checks that cache, and show plays from it. The callbacks turn SDK
 * events into calls on the preload, show, reward and monitor listeners, and request a new cache
 * after each display. The couldReward flag, cleared by show and by each close, carries a click or
 * a completion forward to the rewarded-video close, which then reports award success or failure.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.Model.CBError;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

public class TGSDKADChartboost extends TGSDKADChartboostVersion {

    /**
     * Receives show, click, complete and close events; it stays null until setADListener gets a
     * non-null value, and every use below checks it for null first.
     */
    private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGRewardVideoADListener rewardAdListener = null;
    private ITGADMonitorListener monitorListener = null;
    /**
     * True once the current rewarded video has been clicked or completed; didCloseRewardedVideo
     * reads it to choose between award success and failure.
     */
    private boolean couldReward = false;
    /**
     * Set by the first preload and never cleared in this class, so the SDK start-up sequence runs
     * once per object.
     */
    private boolean hasInited = false;
    @Override
    public String name() {
        return "chartboost";
    }

    @Override
    public String platformId() {
        return "3";
    }

    @Override
    public void onStart(Activity activity) {
        // Lifecycle calls go straight to the static Chartboost methods; onStart also runs once
        // inside the first preload's set-up.
        Chartboost.onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Chartboost.onStop(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Chartboost.onResume(activity);
    }

    @Override
    public void onPause(Activity activity) {
        Chartboost.onPause(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Chartboost.onDestroy(activity);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public boolean checkParams(TGSDKAD adInfo) {
        // Passes only when the factory accepts both parameter keys and the activity class name; &&
        // stops at the first check that fails, and adInfo is not read.
        return TGSDKADSDKFactory.checkADSDKParams(name(), "ChartboostAppId")
                && TGSDKADSDKFactory.checkADSDKParams(name(), "ChartboostAppSignature")
                && TGSDKADSDKFactory.checkADSDKActivity(name(), "com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    public void setADListener(ITGADListener listener) {
        // A null argument is ignored, so an earlier listener stays in place instead of being
        // cleared; the other two setters behave the same way.
        if(listener != null){
            this.listener = listener;
        }
    }

    @Override
    public void setRewardVideoADListener(ITGRewardVideoADListener listener) {
        if(listener != null){
            this.rewardAdListener = listener;
        }
    }

    @Override
    public void setADMonitorListener(ITGADMonitorListener listener) {
        if(listener != null){
            this.monitorListener = listener;
        }
    }

    @Override
    public void preload(Activity activity, TGSDKAD adInfo, TGSDKADConfig adConfig, ITGPreloadListener listener) {
        // As in the setters, a null argument keeps the previous preload listener.
        if(listener != null){
            this.preloadListener = listener;
        }
        // Start-up order: start with the id and signature, register this object as delegate before
        // any cache request so that the didCache callbacks reach it, turn on automatic caching,
        // then run onCreate and onStart for the given activity.
        if(!hasInited){
            hasInited = true;
            String appId = adInfo.getFromSGPROMO("ChartboostAppId");
            String signature = adInfo.getFromSGPROMO("ChartboostAppSignature");
            Chartboost.startWithAppId(activity, appId, signature);
            Chartboost.setDelegate(this);
            Chartboost.setAutoCacheAds(true);
            Chartboost.onCreate(activity);
            Chartboost.onStart(activity);
        }
        // Award and Video share the rewarded-video cache, CP and Pop share the interstitial cache,
        // and any other type caches nothing; every location used in this class is "Default".
        switch (adConfig.type){
            case TGAdType3rdAward:
            case TGAdType3rdVideo:
                Chartboost.cacheRewardedVideo("Default");
                break;
            case TGAdType3rdCP:
            case TGAdType3rdPop:
                Chartboost.cacheInterstitial("Default");
                break;
            default:
                break;
        }
    }

    @Override
    public void show(Activity activity, TGSDKAD adInfo, TGSDKADConfig adConfig) {
        // Cleared before showing so that a click or completion from an earlier video cannot grant
        // a reward for this one.
        couldReward = false;
        // An ad that is not cached reports onShowFailed at once; success is reported later by the
        // didDisplay callbacks, not here.
        if(couldShow(adConfig)){
            switch (adConfig.type){
                case TGAdType3rdAward:
                case TGAdType3rdVideo:
                    Chartboost.showRewardedVideo("Default");
                    break;
                case TGAdType3rdCP:
                case TGAdType3rdPop:
                    Chartboost.showInterstitial("Default");
                    break;
                default:
                    TGSDKUtil.warning(name() +" not support [" + adConfig.scene + "] AD type");
                    if(listener != null){
                        listener.onShowFailed(name(), "Chartboost unknow ad type");
                    }
                    break;
            }
        }else{
            if(listener != null){
                listener.onShowFailed(name(), "couldShow return false");
            }
        }
    }

    @Override
    public boolean couldShow(TGSDKADConfig adConfig) {
        // Unsupported types log a warning and leave ret false, so show reports a failure for them.
        boolean ret = false;
        switch (adConfig.type){
            case TGAdType3rdAward:
            case TGAdType3rdVideo:
                ret = Chartboost.hasRewardedVideo("Default");
                break;
            case TGAdType3rdCP:
            case TGAdType3rdPop:
                ret = Chartboost.hasInterstitial("Default");
                break;
            default:
                TGSDKUtil.warning(name() +" not support [" + adConfig.scene + "] AD type");
                break;
        }
        return ret;
    }

    @Override
    public void back(Activity activity) {
        Chartboost.onBackPressed();
    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD adInfo) {
        // Tops up both caches whatever type the caller uses, and skips a location that already
        // holds an ad so that no second request is made for it.
        if (!Chartboost.hasInterstitial("Default"))
            Chartboost.cacheInterstitial("Default");
        if (!Chartboost.hasRewardedVideo("Default"))
            Chartboost.cacheRewardedVideo("Default");
    }

    @Override
    public void init(TGSDKAD adInfo) {

    }

    @Override
    public void didCacheInterstitial(String location) {
        TGSDKUtil.debug("Chartboost didCacheInterstitial: " + location);
        // Any interstitial cache completion reports onCPADLoaded; the location is only logged.
        if(preloadListener != null){
            preloadListener.onCPADLoaded(name());
        }
        super.didCacheInterstitial(location);
    }

    @Override
    public void didCacheRewardedVideo(String location) {
        TGSDKUtil.debug("Chartboost didCacheRewardedVideo: " + location);
        // Any rewarded-video cache completion reports onVideoADLoaded, whatever the location.
        if(preloadListener != null){
            preloadListener.onVideoADLoaded(name());
        }
        super.didCacheRewardedVideo(location);
    }

    @Override
    public void didClickInterstitial(String location) {
        TGSDKUtil.debug("Chartboost didClickInterstitial: " + location);
        if(listener != null){
            listener.onADClick(name());
        }
        super.didClickInterstitial(location);
    }

    @Override
    public void didClickRewardedVideo(String location) {
        TGSDKUtil.debug("Chartboost didClickRewardedVideo: " + location);
        // A click on a rewarded video makes the later close grant the reward even if playback did
        // not finish.
        couldReward = true;
        if(listener != null){
            listener.onADClick(name());
        }
        super.didClickRewardedVideo(location);
    }

    @Override
    public void didCloseInterstitial(String location) {
        TGSDKUtil.debug("Chartboost didCloseInterstitial: " + location);
        if(listener != null){
            listener.onADClose(name());
        }
        // Reset after an interstitial closes so the flag cannot carry into the next rewarded
        // close.
        couldReward = false;
        super.didCloseInterstitial(location);
    }

    @Override
    public void didCloseRewardedVideo(String location) {
        TGSDKUtil.debug("Chartboost didCloseRewardedVideo: " + location);
        // Example: show clears the flag, the user clicks (flag true) and closes, giving award
        // success, onADComplete, then onADClose. Closing with no click or completion gives award
        // failed with a message and only onADClose.
        if(rewardAdListener != null){
            if(couldReward){
                rewardAdListener.onADAwardSuccess(name());
            }else{
                rewardAdListener.onADAwardFailed(name(), "Chartboost RewardVideo not complete");
            }
        }
        if(listener != null){
            if(couldReward){
                listener.onADComplete(name());
            }
            listener.onADClose(name());
        }
        couldReward = false;
        super.didCloseRewardedVideo(location);
    }

    @Override
    public void didCompleteRewardedVideo(String location, int reward) {
        TGSDKUtil.debug("Chartboost didCompleteRewardedVideo: " + location);
        // Completion only sets the flag; the reward itself is reported when the video closes.
        couldReward = true;
        super.didCompleteRewardedVideo(location, reward);
    }

    @Override
    public void didDismissInterstitial(String location) {
        // Dismiss events are only logged; the close callbacks are what drive the listeners.
        TGSDKUtil.debug("Chartboost didDismissInterstitial: " + location);
        super.didDismissInterstitial(location);
    }

    @Override
    public void didDismissRewardedVideo(String location) {
        TGSDKUtil.debug("Chartboost didDismissRewardedVideo: " + location);
        super.didDismissRewardedVideo(location);
    }

    @Override
    public void didDisplayInterstitial(String location) {
        TGSDKUtil.debug("Chartboost didDisplayInterstitial: " + location);
        if(listener != null){
            // onShowSuccess fires on display, after show has already returned.
            listener.onShowSuccess(name());
        }
        super.didDisplayInterstitial(location);
        // The next interstitial starts caching as soon as this one is displayed.
        Chartboost.cacheInterstitial("Default");
    }

    @Override
    public void didDisplayRewardedVideo(String location) {
        TGSDKUtil.debug("Chartboost didDisplayRewardedVideo: " + location);
        if(listener != null){
            listener.onShowSuccess(name());
        }
        super.didDisplayRewardedVideo(location);
        // The rewarded video is also cached again right after display, so that a later couldShow
        // can find an ad once that caching finishes.
        Chartboost.cacheRewardedVideo("Default");
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        // Load failures go only to the monitor listener, with the location and the SDK error text;
        // the preload listener is not told.
        String errMsg = "Chartboost didFailToLoadInterstitial : " + location + " - " + error.toString();
        TGSDKUtil.debug(errMsg);
        if(monitorListener != null){
            monitorListener.onADFetchFailed(name(), errMsg);
        }
        super.didFailToLoadInterstitial(location, error);
    }

    @Override
    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
        // Same reporting as the interstitial failure path, with its own message prefix.
        String errMsg = "Chartboost didFailToLoadRewardedVideo : " + location + " - " + error.toString();
        TGSDKUtil.debug(errMsg);
        if(monitorListener != null){
            monitorListener.onADFetchFailed(name(), errMsg);
        }
        super.didFailToLoadRewardedVideo(location, error);
    }
}
