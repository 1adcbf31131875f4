/*
 * Callback interface that reports whether a service call succeeded or failed, handing back the
 * caller's sign object.
 */
package com.ixderia.sgsdk.tgsdklib;

import java.util.Map;

public interface TGSDKServiceResultCallBack {
	
	public void onSuccess(Object sgsdkServiceSign, Map<String, String> result);
	
	
	public void onFailure(Object sgsdkServiceSign, String msg);
}
