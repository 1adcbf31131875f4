package com.dorrarex.SDK;

import android.app.Fragment;

/**
 * The interstitial ad screen: the full-screen ad screen, signature check included, with the video
 * framed at its own size (the "videoWidth" and "videoHeight" extras) instead of filling the
 * screen.
 */
public class InterstitialFADActivity extends FullScreenADActivity {

    @Override
    protected Fragment createVideoFragment(String mediaUrl, int closeShowTime) {
        int videoWidth = getIntent().getIntExtra("videoWidth", 0);
        int videoHeight = getIntent().getIntExtra("videoHeight", 0);
        return VideoFragment.newInstanceWithSize(mediaUrl, "inter", closeShowTime, videoWidth, videoHeight);
    }
}
