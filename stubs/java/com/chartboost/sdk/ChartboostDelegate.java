// Stand-in for the Chartboost SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Hears the SDK's ad events for a location. Each method does nothing here; an app overrides the
 * ones it needs.
 */
public abstract class ChartboostDelegate {

    public void didCacheInterstitial(String location) {
    }

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didCacheRewardedVideo(String location) {
    }

    public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
    }

    public void didDisplayRewardedVideo(String location) {
    }

    public void didCompleteRewardedVideo(String location, int reward) {
    }

    public void didClickRewardedVideo(String location) {
    }

    public void didCloseRewardedVideo(String location) {
    }

    public void didDismissRewardedVideo(String location) {
    }
}
