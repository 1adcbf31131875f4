// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.tgsdklib;

import android.util.Log;

import java.io.File;

/**
 * The host's log and cache helpers.
 */
public class TGSDKUtil {

    private static final String TAG = "TGSDK";

    /** Logs a debug line of an adapter. */
    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    /** Logs a warning of an adapter, e.g. an ad type it does not support. */
    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    /**
     * Returns the folder where cached ad files lie: "tgsdk" in the app's cache folder, made when
     * missing, so adapters can write into it at once.
     */
    public static String localCachePath() {
        File dir = new File(TGSDK.getInstance().context.getCacheDir(), "tgsdk");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
