// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

import android.content.Context;

/**
 * A placement: a named spot of the app whose content the SDK requests and shows. The content here
 * is always a video ad; requesting it makes it ready, showing it plays it at once.
 */
public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener = null;
    private String mediationName = null;
    private String adapterVersion = null;
    private boolean contentReady = false;

    public TJPlacement(Context context, String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    /** Names the mediation host that requests through this placement. */
    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    /** Sets the version of the mediation adapter that requests through this placement. */
    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public synchronized boolean isContentReady() {
        return contentReady;
    }

    /**
     * Requests the placement's content: without a connect or a name the listener hears a
     * failure, else success and then that the content is ready.
     */
    public void requestContent() {
        Tapjoy.log("request " + name + " for " + mediationName + " " + adapterVersion);
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError("SDK not connected"));
                    return;
                }
                if (name == null || name.length() == 0) {
                    listener.onRequestFailure(TJPlacement.this, new TJError("no placement name"));
                    return;
                }
                listener.onRequestSuccess(TJPlacement.this);
                synchronized (TJPlacement.this) {
                    contentReady = true;
                }
                listener.onContentReady(TJPlacement.this);
            }
        });
    }

    /**
     * Uses up the ready content and plays it: show, the video's start and completion, dismiss.
     * Content that is not ready is not shown.
     */
    public void showContent() {
        synchronized (this) {
            if (!contentReady) {
                Tapjoy.log("show " + name + ": content not ready");
                return;
            }
            contentReady = false;
        }
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
