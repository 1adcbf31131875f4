// Stand-in for the Chartboost SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's entry. Ads need no server here: caching a location makes an ad ready, and showing it
 * plays it at once, without a screen. Every answer reaches the delegate posted on the main looper,
 * as the SDK answers later, on the UI thread.
 */
public class Chartboost {

    private static final String INTERSTITIAL = "interstitial:";
    private static final String REWARDED = "rewarded:";

    private static boolean started = false;
    private static boolean autoCache = false;
    private static ChartboostDelegate delegate = null;
    /** Kind and location ("rewarded:Default") of each cached ad. */
    private static final Set<String> cached = new HashSet<String>();
    /** Kind and location of each ad being cached, so a second request waits for the first. */
    private static final Set<String> loading = new HashSet<String>();

    /**
     * Starts a session of the SDK, with no ads cached yet; ads load only after a start with an app
     * id and a signature.
     */
    public static synchronized void startWithAppId(Activity activity, String appId, String appSignature) {
        cached.clear();
        loading.clear();
        started = appId != null && appId.length() > 0 && appSignature != null && appSignature.length() > 0;
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d;
    }

    /** With auto-caching on, a shown ad is followed by caching the next one at its location. */
    public static void setAutoCacheAds(boolean autoCacheAds) {
        autoCache = autoCacheAds;
    }

    // The life cycle of the host activity changes nothing here: ads play at once, with no screen
    // to keep, pause or close.

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    /** Returns whether an ad on screen took the back key; none stays on screen here, so false. */
    public static boolean onBackPressed() {
        return false;
    }

    public static void cacheInterstitial(String location) {
        cache(INTERSTITIAL, location);
    }

    public static void cacheRewardedVideo(String location) {
        cache(REWARDED, location);
    }

    public static synchronized boolean hasInterstitial(String location) {
        return cached.contains(INTERSTITIAL + location);
    }

    public static synchronized boolean hasRewardedVideo(String location) {
        return cached.contains(REWARDED + location);
    }

    public static void showInterstitial(String location) {
        show(INTERSTITIAL, location);
    }

    public static void showRewardedVideo(String location) {
        show(REWARDED, location);
    }

    /**
     * Makes an ad of the kind ready at location and tells the delegate; an ad already there is
     * reported again, one being cached is left to finish.
     */
    private static synchronized void cache(final String kind, final String location) {
        final String key = kind + location;
        if (!started) {
            post(new Runnable() {
                @Override
                public void run() {
                    failed(kind, location, CBError.CBImpressionError.SESSION_NOT_STARTED);
                }
            });
        } else if (cached.contains(key)) {
            post(new Runnable() {
                @Override
                public void run() {
                    didCache(kind, location);
                }
            });
        } else if (loading.add(key)) {
            post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Chartboost.class) {
                        loading.remove(key);
                        cached.add(key);
                    }
                    didCache(kind, location);
                }
            });
        }
    }

    /**
     * Uses up the ad cached at location and plays it: display, for a rewarded video its
     * completion, then close and dismiss. Without a cached ad the delegate hears NO_AD_FOUND.
     */
    private static synchronized void show(final String kind, final String location) {
        if (!cached.remove(kind + location)) {
            post(new Runnable() {
                @Override
                public void run() {
                    failed(kind, location, CBError.CBImpressionError.NO_AD_FOUND);
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                ChartboostDelegate d = delegate;
                if (d != null) {
                    if (kind.equals(REWARDED)) {
                        d.didDisplayRewardedVideo(location);
                        // One reward unit per watched video.
                        d.didCompleteRewardedVideo(location, 1);
                        d.didCloseRewardedVideo(location);
                        d.didDismissRewardedVideo(location);
                    } else {
                        d.didDisplayInterstitial(location);
                        d.didCloseInterstitial(location);
                        d.didDismissInterstitial(location);
                    }
                }
                if (autoCache) {
                    cache(kind, location);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void didCache(String kind, String location) {
        ChartboostDelegate d = delegate;
        if (d == null) {
            return;
        }
        if (kind.equals(REWARDED)) {
            d.didCacheRewardedVideo(location);
        } else {
            d.didCacheInterstitial(location);
        }
    }

    private static void failed(String kind, String location, CBError.CBImpressionError error) {
        ChartboostDelegate d = delegate;
        if (d == null) {
            return;
        }
        if (kind.equals(REWARDED)) {
            d.didFailToLoadRewardedVideo(location, error);
        } else {
            d.didFailToLoadInterstitial(location, error);
        }
    }
}
