// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

/**
 * Hears a placement's request and its content's show.
 */
public interface TJPlacementListener {

    void onRequestSuccess(TJPlacement placement);

    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentShow(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);

    void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId);

    void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity);
}
