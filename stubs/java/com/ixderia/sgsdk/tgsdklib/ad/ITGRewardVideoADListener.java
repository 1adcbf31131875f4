// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * Hears whether the player earned the reward of an ad.
 */
public interface ITGRewardVideoADListener {

    void onADAwardSuccess(String name);

    void onADAwardFailed(String name, String error);
}
