package com.dorrarex.SDK;

import org.json.JSONObject;

/**
 * The server's settings for this app, taken from the "config" object of an active or
 * requestConfig response:
 * <pre>
 * "config": {"networkCode": 0, "networkPolicy": 0, "closeShowTime": 5, "playInterval": 30,
 *            "updateInterval": 3600, "preloadInterval": 1800, "timeout": 10, "maxRetries": 3}
 * </pre>
 * Times are in seconds. A key the server leaves out takes its default, so each config is applied
 * whole. One shared instance is used through getInstance().
 */
class AppConfig {

    private static final int DEFAULT_NETWORK_CODE = 0;
    private static final int DEFAULT_NETWORK_POLICY = 0;
    private static final int DEFAULT_CLOSE_SHOW_TIME = 5;
    private static final int DEFAULT_PLAY_INTERVAL = 30;
    private static final int DEFAULT_UPDATE_INTERVAL = 3600;
    private static final int DEFAULT_PRELOAD_INTERVAL = 1800;
    private static final int DEFAULT_TIMEOUT = 10;
    private static final int DEFAULT_MAX_RETRIES = 3;

    private static final AppConfig INSTANCE = new AppConfig();

    /**
     * Written by the request threads and read on the main thread, so each value is volatile.
     */
    private volatile int networkCode = DEFAULT_NETWORK_CODE;
    private volatile int networkPolicy = DEFAULT_NETWORK_POLICY;
    private volatile int closeShowTime = DEFAULT_CLOSE_SHOW_TIME;
    private volatile int playIntervalSeconds = DEFAULT_PLAY_INTERVAL;
    private volatile int updateIntervalSeconds = DEFAULT_UPDATE_INTERVAL;
    private volatile int preloadIntervalSeconds = DEFAULT_PRELOAD_INTERVAL;
    private volatile int timeoutSeconds = DEFAULT_TIMEOUT;
    private volatile int maxRetries = DEFAULT_MAX_RETRIES;

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Applies the "config" object of a server response, or of the cached copy of one. A response
     * without it (for example one whose status asks for active again) changes nothing and gives
     * false, so the caller neither caches it nor counts the SDK as configured.
     */
    public synchronized boolean applyConfig(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        if (config == null) {
            return false;
        }
        networkCode = config.optInt("networkCode", DEFAULT_NETWORK_CODE);
        networkPolicy = config.optInt("networkPolicy", DEFAULT_NETWORK_POLICY);
        closeShowTime = config.optInt("closeShowTime", DEFAULT_CLOSE_SHOW_TIME);
        playIntervalSeconds = config.optInt("playInterval", DEFAULT_PLAY_INTERVAL);
        // The two schedule periods go to scheduleAtFixedRate, which refuses 0 or less.
        updateIntervalSeconds = positiveOr(config.optInt("updateInterval"), DEFAULT_UPDATE_INTERVAL);
        preloadIntervalSeconds = positiveOr(config.optInt("preloadInterval"), DEFAULT_PRELOAD_INTERVAL);
        timeoutSeconds = config.optInt("timeout", DEFAULT_TIMEOUT);
        maxRetries = config.optInt("maxRetries", DEFAULT_MAX_RETRIES);
        return true;
    }

    private static int positiveOr(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    /**
     * The NetworkType code that isNetworkAllowed checks before a preload list is requested; 0
     * (DEFAULT) allows any network.
     */
    public int getNetworkCode() {
        return networkCode;
    }

    /**
     * Which networks active and requestConfig skip: 1 skips them on wifi, 2 on mobile, any other
     * value skips none.
     */
    public int getNetworkPolicy() {
        return networkPolicy;
    }

    /**
     * Seconds of playback before the ad screen shows its close button.
     */
    public int getCloseShowTime() {
        return closeShowTime;
    }

    /**
     * Least seconds between the end of one ad and the next fetch.
     */
    public int getPlayIntervalSeconds() {
        return playIntervalSeconds;
    }

    /**
     * Period of the config refresh; always above 0.
     */
    public int getUpdateIntervalSeconds() {
        return updateIntervalSeconds;
    }

    /**
     * Period of the preload list check; always above 0.
     */
    public int getPreloadIntervalSeconds() {
        return preloadIntervalSeconds;
    }

    /**
     * Connect and read timeout of each request attempt.
     */
    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Attempts EventSubmitTask makes for one request.
     */
    public int getMaxRetries() {
        return maxRetries;
    }
}
