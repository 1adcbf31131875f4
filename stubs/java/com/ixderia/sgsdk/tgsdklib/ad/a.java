// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib.ad;

/**
 * An adapter that promotes another app of the host's own and names it.
 */
public interface a {

    /** The id of the promoted app, or null before an ad is set up. */
    String toappid();
}
