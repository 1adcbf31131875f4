// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * One ad scene as the host configured it: the kind of ad, and for the host's own ads the image,
 * its link and how often it may be shown.
 */
public class TGSDKADConfig {

    /** The kinds of ad a scene shows. */
    public enum TGAdType {
        TGAdType3rdVideo,
        TGAdType3rdAward,
        TGAdType3rdCP,
        TGAdType3rdPop
    }

    public TGAdType type;
    /** The scene's id. */
    public String scene;
    /** URL of the ad image. */
    public String img;
    /** Hash of the image, its file name in the cache. */
    public String hashimg;
    /** The link a tap on the ad opens. */
    public String url;
    /** The id of the app the ad promotes. */
    public String toappid;
    /** How often the ad has been shown so far. */
    public long showtimes;
    /** How often the ad may be shown; 0 or less means no limit. */
    public long showlimit;

    public TGSDKADConfig(TGAdType type, String scene) {
        this.type = type;
        this.scene = scene;
    }

    /** Returns the ad kind's name, as the host reports it. */
    public String adType() {
        return type.name();
    }
}
