// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Hears that an ad network has loaded an ad of a kind.
 */
public interface ITGPreloadListener {

    /** An interstitial (CP) ad is loaded. */
    void onCPADLoaded(String name);

    /** A video ad is loaded. */
    void onVideoADLoaded(String name);
}
