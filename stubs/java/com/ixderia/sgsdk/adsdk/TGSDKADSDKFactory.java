// Stand-in for the mediation host (the TGSDK core that loads and drives the ad adapters); not the real host.
package com.ixderia.sgsdk.adsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each ad network's params and checks that the app is set up for it.
 */
public class TGSDKADSDKFactory {

    private static final Map<String, TGSDKAD> sdkParams = new HashMap<String, TGSDKAD>();

    /** Sets the params of the ad network named sdk. */
    public static synchronized void setADSDKParams(String sdk, TGSDKAD adInfo) {
        sdkParams.put(sdk, adInfo);
    }

    /** True when the ad network named sdk has a non-empty param named key. */
    public static synchronized boolean checkADSDKParams(String sdk, String key) {
        TGSDKAD adInfo = sdkParams.get(sdk);
        String value = adInfo == null ? null : adInfo.getFromSGPROMO(key);
        if (value == null || value.length() == 0) {
            TGSDKUtil.warning(sdk + " param [" + key + "] is missing");
            return false;
        }
        return true;
    }

    /** True when the app's manifest declares the activity activityClass that sdk needs. */
    public static boolean checkADSDKActivity(String sdk, String activityClass) {
        Context context = TGSDK.getInstance().context;
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, activityClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            TGSDKUtil.warning(sdk + " activity [" + activityClass + "] is not declared");
            return false;
        }
    }
}
