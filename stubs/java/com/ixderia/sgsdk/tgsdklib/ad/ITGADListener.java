// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Hears what happens to an ad on screen; each call names the ad network.
 */
public interface ITGADListener {

    void onShowSuccess(String name);

    void onShowFailed(String name, String error);

    void onADComplete(String name);

    void onADClick(String name);

    void onADClose(String name);
}
