// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

/**
 * Hears how Tapjoy.connect ended.
 */
public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
