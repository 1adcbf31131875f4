/*
 * preload starts the shared Dorrarex instance once, stores it and turns on preload-only mode, and
 * onDestroy undoes the listener registration so that the next preload repeats it. couldShow
 * requires the stored instance to report a playable, preloaded ad, and show then calls one of two
 * fetch methods chosen by type. Results come back later through the event listener, which turns
 * them into preload, show, reward, click and close callbacks.
 */
package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.Intent;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.EventListener;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGADMonitorListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGPreloadListener;
import com.ixderia.sgsdk.tgsdklib.ad.ITGRewardVideoADListener;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKADConfig;

/**
 * Adapter that connects the Dorrarex SDK to the ITGSDKAD contract. All SDK events arrive
 * through eventListener, which preload registers.
 */
public class TGSDKADDorrarex extends TGSDKADDorrarexVersion {

    /**
     * Null until the first preload stores the shared instance; onDestroy does not clear it, so
     * couldShow can still consult it afterwards.
     */
    private Dorrarex dorrarex;
    /**
     * Set on the first preload and reset by onDestroy, so the preload calls in between only
     * replace the preload listener.
     */
    private boolean hasInited = false;
    private ITGADListener listener = null;
    private ITGPreloadListener preloadListener = null;
    private ITGRewardVideoADListener rewardAdListener = null;
    private ITGADMonitorListener monitorListener = null;
    @Override
    public String name() {
        return "dorrarex";
    }

    @Override
    public String platformId() {
        return "22";
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {
        // Resume and pause go to the shared instance directly, so they run even before preload has
        // stored it.
        Dorrarex.sharedInstance().onResume();
    }

    @Override
    public void onPause(Activity activity) {
        Dorrarex.sharedInstance().onPause();
    }

    @Override
    public void onDestroy(Activity activity) {
        // Unregisters the event listener and clears the debug log hook on the shared SDK instance;
        // the next preload starts again and registers the listener again.
        Dorrarex sdk = Dorrarex.sharedInstance();
        sdk.removeEventListeners(eventListener);
        hasInited = false;
        sdk.setDebugLogProc(null);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public boolean checkParams(TGSDKAD adInfo) {
        // && stops at the first check that fails; adInfo is not read here.
        return TGSDKADSDKFactory.checkADSDKParams(name(), "DorrarexAppID")
                && TGSDKADSDKFactory.checkADSDKParams(name(), "DorrarexSecretKey")
                && TGSDKADSDKFactory.checkADSDKActivity(name(), "com.dorrarex.SDK.FullScreenADActivity");
    }

    @Override
    public void setADListener(ITGADListener listener) {
        // A null argument is ignored, keeping any earlier listener; the other two setters behave
        // the same way.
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
        // One-time start until onDestroy. The event listener is added only here, so repeated
        // preloads never register it twice.
        if(!hasInited){
            hasInited = true;
            dorrarex = Dorrarex.sharedInstance();
            String appId = adInfo.getFromSGPROMO("DorrarexAppID");
            String secret = adInfo.getFromSGPROMO("DorrarexSecretKey");
            dorrarex.startWithAppID(activity, appId, secret);
            // Preload-only mode is set right after startWithAppID: the SDK ignores it before.
            dorrarex.setIsOnlyPreload(true);
            dorrarex.addEventListeners(eventListener);
        }
    }

    @Override
    public void show(Activity activity, TGSDKAD adInfo, TGSDKADConfig adConfig) {

        // dorrarex stays null until preload has run, and couldShow then returns false.
        if(couldShow(adConfig)){
            // Award calls fetchAD and Video calls fetchInterstitialAD; success or failure is
            // reported later through onAdStart or onAdUnavailable.
            switch (adConfig.type){
                case TGAdType3rdAward:
                    if(dorrarex != null){
                        dorrarex.fetchAD();
                    }
                    break;
                case TGAdType3rdVideo:
                    if(dorrarex != null){
                        dorrarex.fetchInterstitialAD();
                    }
                    break;
                default:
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
        // Both supported types test the same three conditions, so Award and Video are ready or not
        // ready together; other types log a warning and return false.
        boolean ret = false;
        switch (adConfig.type){
            case TGAdType3rdAward:
            case TGAdType3rdVideo:
                if(dorrarex != null && dorrarex.isAdPlayable() && dorrarex.hasPreloadAD()){
                    ret = true;
                }
                break;
            default:
                TGSDKUtil.warning(name() +" not support [" + adConfig.scene + "] AD type");
                break;
        }
        return ret;
    }

    @Override
    public void back(Activity activity) {

    }

    @Override
    public void reloadAd(Activity activity, TGSDKAD adInfo) {

    }

    @Override
    public void init(TGSDKAD adInfo) {

    }

    /**
     * Kept in a field so that onDestroy removes the same instance that preload added; its
     * callbacks read the outer listener fields when each event arrives, so later setter calls take
     * effect.
     */
    private EventListener eventListener =  new EventListener() {
        @Override
        public void onAdPlayableChanged(boolean playable) {
            TGSDKUtil.debug(name() + " onAdPlayableChanged " + playable);
            if(preloadListener != null){
                // Only a change to playable is reported; losing playability notifies no one.
                if(playable){
                    preloadListener.onVideoADLoaded(name());
                }
            }
        }

        @Override
        public void onAdStart(String adId) {
            TGSDKUtil.debug(name() + "onAdStart");
            // Playback start is what reports show success, not the fetch call in show.
            if(listener != null){
                listener.onShowSuccess(name());
            }
        }

        @Override
        public void onAdUnavailable(String reason) {
            TGSDKUtil.debug(name() + " onAdUnavailable " + reason);
            // The SDK's reason string is passed through unchanged as the failure message.
            if(listener != null){
                listener.onShowFailed(name(), reason);
            }
        }

        @Override
        public void onAdEnd(String adId, boolean complete, boolean clicked) {
            TGSDKUtil.debug(name() + " onAdEnd");
            // A click counts as completion for the reward: complete=false with clicked=true gives
            // award success, onADClick and onADClose, but no onADComplete.
            boolean playComplete = complete || clicked;
            if (rewardAdListener != null) {
                if (playComplete) {
                    rewardAdListener.onADAwardSuccess(name());
                } else {
                    rewardAdListener.onADAwardFailed(name(), "dorrarex AD not completed");
                }

            }
            // Listener order is complete, then click, then close.
            if (listener != null) {
                if (complete) {
                    listener.onADComplete(name());
                }
                if (clicked) {
                    listener.onADClick(name());
                }
                listener.onADClose(name());
            }
            // If another ad is already playable and preloaded when this one ends, the preload
            // listener is told again that a video is loaded.
            if(preloadListener != null && dorrarex.isAdPlayable() && dorrarex.hasPreloadAD()){
                preloadListener.onVideoADLoaded(name());
            }
        }
    };
}
