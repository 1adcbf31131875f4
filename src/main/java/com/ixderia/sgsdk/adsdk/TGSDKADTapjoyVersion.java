/*
 * Gives the Tapjoy adapter its fixed adapter version string.
 */
package com.ixderia.sgsdk.adsdk;

import com.ixderia.sgsdk.tgsdklib.ad.ITGSDKAD;

/*
 AD适配器 Tapjoy 版本管理
 */
public abstract class TGSDKADTapjoyVersion implements ITGSDKAD {
	@Override
	public String version() { return "1.6.6"; }
}
