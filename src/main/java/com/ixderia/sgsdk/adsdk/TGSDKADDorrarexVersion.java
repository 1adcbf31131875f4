/*
 * Supplies version() for the Dorrarex adapter as a fixed string.
 */
package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

public abstract class TGSDKADDorrarexVersion implements ITGSDKAD {
    @Override
    public String version() {
        return "1.6.6";
    }
}
