package com.dorrarex.SDK;

/**
 * Told what happens to the splash ad that startSplashAD shows.
 */
public interface SplashADEventListener {

    void onShowSplashPresentView();

    void onSplashADClicked();

    void onSplashADClosed();

    void onShowSplashError(String message);
}
