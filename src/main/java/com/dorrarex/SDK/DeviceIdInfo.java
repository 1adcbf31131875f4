package com.dorrarex.SDK;

import android.content.Context;

import java.util.UUID;

/**
 * The device id sent with every request. For ADVERTISING_ID it is a random id in the advertising
 * id form (a UUID), made once and kept in DeviceTracker's "DeviceID" setting, so it stays the same
 * across starts until the app's data is cleared.
 */
class DeviceIdInfo {

    enum IdType {
        ADVERTISING_ID
    }

    private final IdType idType;
    private String id;

    DeviceIdInfo(IdType idType) {
        this.idType = idType;
    }

    /**
     * Reads the id from the tracker's "DeviceID" setting. When none is stored and createIfMissing
     * is true, a new one is made and stored; otherwise the id stays null. The context is the one
     * the tracker was made for; the stored setting is the only source of the id.
     */
    public void load(Context context, DeviceTracker tracker, boolean createIfMissing) {
        String stored = tracker.getDeviceId();
        if (stored == null && createIfMissing) {
            stored = UUID.randomUUID().toString();
            tracker.setDeviceId(stored);
        }
        this.id = stored;
    }

    public IdType getIdType() {
        return idType;
    }

    public String getId() {
        return id;
    }
}
