/*
 * Holds one immutable tracking event: campaign and creative ids, event id, type and time, video
 * length, watched duration, mute state, action result and play id. All of these are fixed in the
 * constructor, and the class can be serialized. toString prints every field as a key/value map
 * only when both ids are non-zero; otherwise it falls back to Object's default class-and-hash
 * text.
 */
package com.dorrarex.SDK;

import java.io.Serializable;
import java.util.HashMap;

class TrackingEvent implements Serializable {
    private final long campaignId;
    private final long creativeId;
    private final String eventId;
    private final long eventTime;
    private final int eventType;
    private final float eventVideoLength;
    private final float duration;
    private final boolean isMute;
    private final boolean actionResult;
    private final String playId;

    TrackingEvent(long campaignId, long creativeId, String eventId, long eventTime, int eventType, float videoLength, float duration, boolean isMute, boolean actionResult, String playId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.eventVideoLength = videoLength;
        this.duration = duration;
        this.isMute = isMute;
        this.actionResult = actionResult;
        this.playId = playId;
    }

    @Override
    public String toString() {
        // A zero in either id selects the default text. For example, campaignId 5 with creativeId
        // 0 prints no fields at all.
        if (campaignId != 0 && creativeId != 0) {
            // HashMap keeps no key order, so the order of the ten printed entries is not fixed.
            HashMap<String, Object> map = new HashMap<>();
            map.put("campaignID", campaignId);
            map.put("creativeID", creativeId);
            map.put("eventID", eventId);
            map.put("eventTime", eventTime);
            map.put("eventType", eventType);
            map.put("eventVideoLength", eventVideoLength);
            map.put("duration", duration);
            map.put("isMute", isMute);
            map.put("actionResult", actionResult);
            // This key is all lower case, unlike the camel-cased keys above.
            map.put("playid", playId);
            return map.toString();
        }
        return super.toString();
    }
}
