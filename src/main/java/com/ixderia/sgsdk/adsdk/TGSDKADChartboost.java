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

/**
 * Adapter for Chartboost. Its base class extends ChartboostDelegate, so this object receives the
 * SDK callbacks after preload passes it to setDelegate.
 */
public class TGSDKADChartboost extends TGSDKADChartboostVersion {

    private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGRewardVideoADListener rewardAdListener = null;
    private ITGADMonitorListener monitorListener = null;
    /**
     * Becomes true on a rewarded click or completion and is read when the rewarded video closes.
     * It is reset on show and on every close so it never carries over to the next ad.
     */
    private boolean couldReward = false;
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
        // All three checks must pass: app ID, app signature and the impression activity
        // declaration.
        return TGSDKADSDKFactory.checkADSDKParams(name(), "ChartboostAppId")
                && TGSDKADSDKFactory.checkADSDKParams(name(), "ChartboostAppSignature")
                && TGSDKADSDKFactory.checkADSDKActivity(name(), "com.chartboost.sdk.CBImpressionActivity");
    }

    @Override
    public void setADListener(ITGADListener listener) {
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
        if(listener != null){
            this.preloadListener = listener;
        }
        // One-time start with the credentials from adInfo. Auto-caching and the delegate are set,
        // then onCreate and onStart are issued for the given activity.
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
        // Caching runs on every preload, not only the first. Award and video share the rewarded
        // "Default" location, and CP and Pop share the interstitial one.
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
        // Cleared before showing so a reward flag left from an earlier ad cannot grant this one.
        couldReward = false;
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
        boolean ret = false;
        switch (adConfig.type){
            case TGAdType3rdAward:
            case TGAdType3rdVideo:
                // Ready only when the SDK already holds a cached ad for the "Default" location of
                // the matching kind.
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
        // Re-caches only the kinds that are missing, covering both kinds whatever ad type is
        // configured.
        if (!Chartboost.hasInterstitial("Default"))
            Chartboost.cacheInterstitial("Default");
        if (!Chartboost.hasRewardedVideo("Default"))
            Chartboost.cacheRewardedVideo("Default");
    }

    @Override
    public void init(TGSDKAD adInfo) {

    }

    @Override
    public void didCacheInterstitial(String s) {
        TGSDKUtil.debug("Chartboost didCacheInterstitial: " + s);
        // Each callback does its own handling first and then calls the ChartboostDelegate super
        // method.
        if(preloadListener != null){
            preloadListener.onCPADLoaded(name());
        }
        super.didCacheInterstitial(s);
    }

    @Override
    public void didCacheRewardedVideo(String s) {
        TGSDKUtil.debug("Chartboost didCacheRewardedVideo: " + s);
        if(preloadListener != null){
            preloadListener.onVideoADLoaded(name());
        }
        super.didCacheRewardedVideo(s);
    }

    @Override
    public void didClickInterstitial(String s) {
        TGSDKUtil.debug("Chartboost didClickInterstitial: " + s);
        if(listener != null){
            listener.onADClick(name());
        }
        super.didClickInterstitial(s);
    }

    @Override
    public void didClickRewardedVideo(String s) {
        TGSDKUtil.debug("Chartboost didClickRewardedVideo: " + s);
        // A click on a rewarded video counts toward the reward, just as completion does.
        couldReward = true;
        if(listener != null){
            listener.onADClick(name());
        }
        super.didClickRewardedVideo(s);
    }

    @Override
    public void didCloseInterstitial(String s) {
        TGSDKUtil.debug("Chartboost didCloseInterstitial: " + s);
        if(listener != null){
            listener.onADClose(name());
        }
        couldReward = false;
        super.didCloseInterstitial(s);
    }

    @Override
    public void didCloseRewardedVideo(String s) {
        TGSDKUtil.debug("Chartboost didCloseRewardedVideo: " + s);
        // The reward succeeds when the video was completed or clicked. onADComplete is sent in the
        // same cases, including click-only, followed by onADClose.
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
        super.didCloseRewardedVideo(s);
    }

    @Override
    public void didCompleteRewardedVideo(String s, int i) {
        TGSDKUtil.debug("Chartboost didCompleteRewardedVideo: " + s);
        couldReward = true;
        super.didCompleteRewardedVideo(s, i);
    }

    @Override
    public void didDismissInterstitial(String s) {
        TGSDKUtil.debug("Chartboost didDismissInterstitial: " + s);
        super.didDismissInterstitial(s);
    }

    @Override
    public void didDismissRewardedVideo(String s) {
        TGSDKUtil.debug("Chartboost didDismissRewardedVideo: " + s);
        super.didDismissRewardedVideo(s);
    }

    @Override
    public void didDisplayInterstitial(String s) {
        TGSDKUtil.debug("Chartboost didDisplayInterstitial: " + s);
        if(listener != null){
            listener.onShowSuccess(name());
        }
        super.didDisplayInterstitial(s);
        // The next interstitial starts caching as soon as this one is displayed.
        Chartboost.cacheInterstitial("Default");
    }

    @Override
    public void didDisplayRewardedVideo(String s) {
        TGSDKUtil.debug("Chartboost didDisplayRewardedVideo: " + s);
        if(listener != null){
            listener.onShowSuccess(name());
        }
        super.didDisplayRewardedVideo(s);
        // The next rewarded video starts caching as soon as this one is displayed.
        Chartboost.cacheRewardedVideo("Default");
    }

    @Override
    public void didFailToLoadInterstitial(String s, CBError.CBImpressionError error) {
        // Load failures go only to the monitor listener. The preload listener hears nothing on
        // failure.
        String errMsg = "Chartboost didFailToLoadInterstitial : " + s + " - " + error.toString();
        TGSDKUtil.debug(errMsg);
        if(monitorListener != null){
            monitorListener.onADFetchFailed(name(), errMsg);
        }
        super.didFailToLoadInterstitial(s, error);
    }

    @Override
    public void didFailToLoadRewardedVideo(String s, CBError.CBImpressionError error) {
        String errMsg = "Chartboost didFailToLoadRewardedVideo : " + s + " - " + error.toString();
        TGSDKUtil.debug(errMsg);
        if(monitorListener != null){
            monitorListener.onADFetchFailed(name(), errMsg);
        }
        super.didFailToLoadRewardedVideo(s, error);
    }
}
