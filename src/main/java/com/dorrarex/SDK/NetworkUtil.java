/*
 * Static helpers that report whether any network, Wi-Fi or mobile connection is up, and that
 * register a broadcast receiver which runs a callback on every connectivity change. The type
 * checks use the per-type lookup below Lollipop and scan all networks from Lollipop on. Platform
 * exceptions in the queries are caught and reported as not connected or as a failed registration.
 */
package com.dorrarex.SDK;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

class NetworkUtil {

    /**
     * Only one receiver is kept: a second registration overwrites this field, so
     * unregisterConnectivityReceiver removes only the latest one.
     */
    static private BroadcastReceiver connectivityReceiver;

    /**
     * 检测网络状态
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = null;
        try {
            // An exception such as a SecurityException when the network-state permission is
            // missing yields false instead of propagating.
            info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (info != null && info.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets whether there is an active network connection that matches the provided type. Only
     * valid for the original TYPE_* ConnectivityManager constants.
     *
     * @param context     the current context.
     * @param networkType a ConnectivityManager TYPE_* constant
     * @return true if the network type is connected and available; otherwise false.
     */

    private static boolean isNetworkTypeConnected(Context context, int networkType) {
        boolean networkConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Below Lollipop the type is looked up directly; from Lollipop on, getAllNetworks is
            // scanned for a match.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(networkType);
                networkConnected = networkInfo != null && networkInfo.isConnected();
            } else {
                networkConnected = hasConnectedNetworkType(connectivityManager, networkType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkConnected;
    }

    /**
     * The receiver runs onChange for every connectivity broadcast without checking what changed;
     * receivers registered this way run on the main thread, so onChange should return quickly.
     * Returns false if creating or registering the receiver throws.
     */
    public static boolean registerConnectivityReceiver(final Context context, final Runnable onChange) {
        boolean success = false;
        try {
            connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onChange.run();
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(connectivityReceiver, filter);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return success;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean hasConnectedNetworkType(ConnectivityManager connectivityManager, int networkType) {
        Network[] networks = connectivityManager.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo != null) {
                if (networkInfo.getType() == networkType && networkInfo.isConnected()) return true;
            }
        }
        return false;
    }

    /**
     * 检测wifi状态
     */
    public static boolean isWifiConnected(Context context) {
        return NetworkUtil.isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 检测移动网络状态
     */
    public static boolean isMobileConnected(Context context) {
        return NetworkUtil.isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Unregisters whatever receiver the latest registration stored.
     */
    public static void unregisterConnectivityReceiver(Context context) {
        context.unregisterReceiver(connectivityReceiver);
    }

}
