// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib;

import android.content.Context;

/**
 * The host's single instance: its debug switch, the player's id and the app context that
 * TGSDKUtil and TGSDKADSDKFactory read.
 */
public class TGSDK {

    private static TGSDK instance = null;

    /** True on a debug setup; adapters turn on their SDK's logging with it. */
    public boolean debugEnv = false;
    /** The player's id, handed to the ad SDKs as their user id; null until the host knows it. */
    public String tgid = null;
    /** The application context; the host sets it before any adapter runs. */
    public Context context = null;

    /** Returns the one host instance, making it on first use. */
    public static synchronized TGSDK getInstance() {
        if (instance == null) {
            instance = new TGSDK();
        }
        return instance;
    }
}
