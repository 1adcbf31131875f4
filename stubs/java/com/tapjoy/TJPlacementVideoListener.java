// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

/**
 * Hears the video that a placement's content plays.
 */
public interface TJPlacementVideoListener {

    void onVideoStart(TJPlacement placement);

    void onVideoError(TJPlacement placement, String message);

    void onVideoComplete(TJPlacement placement);
}
