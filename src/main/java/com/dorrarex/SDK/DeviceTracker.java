/*
 * Device identifiers (device ID, MAC, Android ID) are stored in and read from SharedPreferences by
 * string key, and a null value removes the key. saveEvents writes tracking events to an
 * "eventLists" file in the app cache directory, and loadEvents restores them, replacing the
 * in-memory list only when the file holds a non-empty list. Requests go in through enqueueRequest,
 * which merges a request into any queued entry with the same path. They come out one at a time
 * through pollRequest.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;

/**
 * Holds per-activity tracking state: device settings in the "Dorrarex_STORE" preferences, user
 * and app keys in memory, ad and tracking event lists, and a queue of API requests that keeps one
 * entry per URL when filled through enqueueRequest.
 */
@SuppressWarnings("JavaDoc")
class DeviceTracker {
    private final Activity activity;
    private final SharedPreferences prefs;
    private String userKey;
    private String appKey;
    /**
     * Created on the first addAd, and getAds returns an empty list until then.
     */
    private ArrayList<AdEvent> ads;
    /**
     * Created on the first addEvent or by a successful loadEvents, and getEvents returns null
     * until then.
     */
    private ArrayList<TrackingEvent> events;
    /**
     * Created lazily by getRequestQueue, which is synchronized so that concurrent first calls
     * share one queue.
     */
    private BlockingQueue<ApiRequest> requestQueue;

    public DeviceTracker(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("must provide valid context");
        } else {
            this.activity = activity;
            // Mode 0 is Context.MODE_PRIVATE.
            this.prefs = this.activity.getSharedPreferences("Dorrarex_STORE", 0);
        }
    }

    /**
     * Copies data and headers into a queued request with the same URL, if there is one.
     *
     * @return true if a queued request was updated
     */
    private boolean updateExisting(ApiRequest request) throws JSONException {
        boolean hasUpdated = false;
        BlockingQueue<ApiRequest> queue = this.getRequestQueue();
        // Stops at the first match, so only the earliest queued request with that path is updated.
        for (ApiRequest req : queue) {
            // enqueueRequest rejects null paths before calling here, so request.getPath() is
            // non-null.
            if (req != null && req.getPath().equals(request.getPath())) {
                req.setData(request.getData());
                req.setHeaders(request.getHeaders());
                hasUpdated = true;
                break;
            }
        }
        return hasUpdated;
    }

    synchronized private BlockingQueue<ApiRequest> getRequestQueue() {
        if (this.requestQueue == null) {
            this.requestQueue = new LinkedBlockingQueue();
        }
        return this.requestQueue;
    }

    public Activity getActivity() {
        return this.activity;
    }

    public void addEvent(TrackingEvent event) {
        if (this.events == null) {
            this.events = new ArrayList();
        }
        this.events.add(event);
    }

    public void addAd(AdEvent ad) {
        if (this.ads == null) {
            this.ads = new ArrayList();
        }

        this.ads.add(ad);
    }

    public void enqueueRequest(ApiRequest request) {
        if (request == null) {
            CentrixLogger.debug("Dorrarex", "request is null.");
        } else if (request.getPath() == null) {
            CentrixLogger.debug("Dorrarex", "url  is null.");
        } else {
            try {
                // A request whose path is already queued is merged rather than added. For example,
                // two enqueues for one path leave a single entry that carries the second request's
                // data and headers.
                boolean isUpdated = this.updateExisting(request);
                if (!isUpdated) {
                    // The queue is unbounded, so put does not wait for space.
                    this.getRequestQueue().put(request);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setDeviceId(String deviceId) {
        this.saveSetting("DeviceID", deviceId);
    }

    synchronized public void saveSetting(String key, String value) {
        // Removing the key makes a later getSetting return null, the same as a key that was never
        // set.
        if (value == null) {
            this.prefs.edit().remove(key).apply();
        } else {
            this.prefs.edit().putString(key, value).apply();
        }
    }

    public ArrayList<AdEvent> getAds() {
        // Builds a new AdEvent from each element's fields, so callers can change the result
        // without touching the tracked list.
        ArrayList<AdEvent> cloneObj = new ArrayList<>();
        if (ads != null) {
            for (AdEvent element : ads) {
                cloneObj.add(new AdEvent(element.getCampaignId(), element.getCreativeId(), element.getEventId()
                        , element.getEventTime(), element.getEventType(), element.getActionResult(), element.getPlayId()));
            }
        }
        return cloneObj;
    }

    public void setMac(String mac) {
        this.saveSetting("mac", mac);
    }

    public void clearAds() {
        if (this.ads != null && this.ads.size() > 0) {
            this.ads.clear();
        }
    }

    public void setAndroidId(String androidId) {
        this.saveSetting("AndroidID", androidId);
    }

    public String getDeviceId() {
        return this.getSetting("DeviceID");
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getMac() {
        return this.getSetting("mac");
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAndroidId() {
        return this.getSetting("AndroidID");
    }

    synchronized public String getSetting(String key) {
        return this.prefs.getString(key, null);
    }

    public void clearEvents() {
        if (this.events != null && this.events.size() > 0) {
            this.events.clear();
        }
    }

    public ArrayList<TrackingEvent> getEvents() {
        // Returns the live list itself, or null before any event is added or loaded.
        return this.events;
    }

    public boolean loadEvents() {
        String configDocPath = SdkUtils.getCacheDirPath(this.getActivity());
        if (configDocPath == null) {
            return false;
        } else {
            String loadFileName = configDocPath + "/eventLists";
            File loadFile = new File(loadFileName);
            if (!loadFile.exists()) {
                return false;
            } else {
                ArrayList list = (ArrayList) SdkUtils.readObject(loadFileName);
                // A null or empty result leaves the current events in place and returns false.
                if (list != null && list.size() > 0) {
                    this.events = list;
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    public void saveEvents() {
        String configDocPath = SdkUtils.getCacheDirPath(this.getActivity());
        if (configDocPath != null) {
            String saveFileName = configDocPath + "/eventLists";
            // With no events yet, writeObject deletes the old file and writes nothing, so a later
            // loadEvents returns false.
            SdkUtils.writeObject(saveFileName, this.events);
            CentrixLogger.debug("Dorrarex", "saveEvents: ");
        }

    }

    public String getUserKey() {
        return this.userKey;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public ApiRequest pollRequest() {
        // Does not block, and returns null when no request is queued.
        return this.getRequestQueue().poll();
    }
}
