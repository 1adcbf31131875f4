// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Hears the failures the host keeps count of.
 */
public interface ITGADMonitorListener {

    /** An ad network could not load an ad. */
    void onADFetchFailed(String name, String error);
}
