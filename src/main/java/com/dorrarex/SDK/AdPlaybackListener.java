/*
 * Callbacks that report ad playback readiness, progress, errors, state, completion and skips.
 */
package com.dorrarex.SDK;

public interface AdPlaybackListener {


    void onReady();

    void onProgress(int progress);

    void onError(Error error);

    void onStateChanged(boolean state, int value);

    void onComplete();

    void onSkip(int position);
}
