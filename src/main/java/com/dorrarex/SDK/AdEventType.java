/*
 * Maps integer ad event codes to named event types and back, with fromCode turning a raw code into
 * a constant and getCode returning the stored code.
 */
package com.dorrarex.SDK;

public enum AdEventType {
    /**
     * 999 lies outside the 0 to 7 range that fromCode matches explicitly.
     */
    AD_EVENT_TYPE_DEFAULT(999),
    AD_EVENT_TYPE_Play(0),
    AD_EVENT_TYPE_Mute(1),
    AD_EVENT_TYPE_UnMute(2),
    AD_EVENT_TYPE_Skip(3),
    AD_EVENT_TYPE_Finished(4),
    AD_EVENT_TYPE_Share(5),
    AD_EVENT_TYPE_Action(6),
    AD_EVENT_TYPE_Close(7);

    private final int code;

    private AdEventType(int code) {
        this.code = code;
    }

    /**
     * Codes 0 to 7 map to their constants, and any other value, including 999, falls back to
     * AD_EVENT_TYPE_DEFAULT, so fromCode(getCode()) returns the same constant for every constant.
     */
    public static AdEventType fromCode(int code) {
        AdEventType adEventType;
        switch (code) {
            case 0:
                adEventType = AD_EVENT_TYPE_Play;
                break;
            case 1:
                adEventType = AD_EVENT_TYPE_Mute;
                break;
            case 2:
                adEventType = AD_EVENT_TYPE_UnMute;
                break;
            case 3:
                adEventType = AD_EVENT_TYPE_Skip;
                break;
            case 4:
                adEventType = AD_EVENT_TYPE_Finished;
                break;
            case 5:
                adEventType = AD_EVENT_TYPE_Share;
                break;
            case 6:
                adEventType = AD_EVENT_TYPE_Action;
                break;
            case 7:
                adEventType = AD_EVENT_TYPE_Close;
                break;
            default:
                adEventType = AD_EVENT_TYPE_DEFAULT;
        }

        return adEventType;
    }

    public int getCode() {
        return this.code;
    }
}
