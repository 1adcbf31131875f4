/*
 * Holds one ad event whose values are fixed at construction: campaign and creative ids, event id,
 * time, type, result and play id.
 */
package com.dorrarex.SDK;

import java.util.HashMap;
import java.util.Map;

public class AdEvent {

    private final long campaignId;
    private final long creativeId;
    private final String eventId;
    private final long eventTime;
    private final int eventType;
    private final boolean actionResult;
    private final String playId;

    /**
     * Package-private, so only code in this package creates events.
     */
    AdEvent(long campaignId, long creativeId, String eventId,
                   long eventTime, int eventType, boolean actionResult, String playId) {
        this.campaignId = campaignId;
        this.creativeId = creativeId;
        this.eventId = eventId;
        this.eventTime = eventTime;
        this.eventType = eventType;
        this.actionResult = actionResult;
        this.playId = playId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public long getCreativeId() {
        return creativeId;
    }

    public String getEventId() {
        return eventId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getEventType() {
        return eventType;
    }

    public boolean getActionResult() {
        return actionResult;
    }

    public String getPlayId() {
        return playId;
    }

    @Override
    public String toString() {

        // Both ids must be non-zero for the map form; otherwise Object's default class-and-hash
        // string is returned. The map is a HashMap, so key order in the output is not fixed.
        // Example: campaign 7 and creative 9 give a string with campaignID=7 and creativeID=9
        // among the other keys.
        if (campaignId != 0 && creativeId != 0) {

            Map<String, Object> map = new HashMap<>();
            map.put("campaignID", campaignId);
            map.put("creativeID", creativeId);
            map.put("eventID", eventId);
            map.put("eventTime", eventTime);
            map.put("eventType", eventType);
            map.put("actionResult", actionResult);
            map.put("playid", playId);
            return map.toString();

        }

        return super.toString();

    }

}
