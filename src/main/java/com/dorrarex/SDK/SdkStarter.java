package com.dorrarex.SDK;

/**
 * Starts the SDK's background parts when startWithAppID runs.
 */
class SdkStarter {

    /**
     * Begins location updates; onPause stops them again.
     */
    static void start() {
        LocationTracker.getInstance().startUpdates();
    }
}
