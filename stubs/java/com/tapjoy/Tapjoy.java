// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Hashtable;

/**
 * The SDK's entry. A connect needs no server here: it succeeds with any non-empty SDK key. Every
 * answer comes posted on the main looper, as the SDK answers later, on the UI thread.
 */
public class Tapjoy {

    private static final String TAG = "Tapjoy";
    private static boolean connected = false;
    private static boolean debug = false;
    private static String userId = null;

    /** Turns the SDK's debug log on or off. */
    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    public static synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Connects the app with its SDK key; the listener hears the end. The flag
     * "TJC_OPTION_ENABLE_LOGGING" = "true" turns the debug log on. Returns whether the connect
     * began.
     */
    public static boolean connect(Context context, final String sdkKey, Hashtable<String, ?> flags,
                                  final TJConnectListener listener) {
        if (flags != null && "true".equals(flags.get("TJC_OPTION_ENABLE_LOGGING"))) {
            debug = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                boolean ok = sdkKey != null && sdkKey.length() > 0;
                synchronized (Tapjoy.class) {
                    connected = ok;
                }
                log("connect " + (ok ? "succeeded" : "failed: no SDK key"));
                if (listener == null) {
                    return;
                }
                if (ok) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
        return true;
    }

    /** Sets the id of the player, which the SDK's requests name. */
    public static void setUserID(String id) {
        userId = id;
        log("user id " + userId);
    }

    // The host activity's start and stop mark a session; content here plays at once, without a
    // screen, so there is nothing to follow.

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
