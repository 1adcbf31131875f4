package com.dorrarex.SDK;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The WebView that shows an ad's endcard page from the preload directory. The page runs
 * JavaScript (ADFragment calls setEnableWXShare in it) and loads its files beside it through
 * file:// URLs.
 */
class AdWebView extends WebView {

    /**
     * Images are held back at first so the page lays out quickly; ADFragment turns them on when
     * the page has finished loading.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public AdWebView(Context context) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(false);
        setBackgroundColor(Color.BLACK);
    }
}
