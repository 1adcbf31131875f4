// Stand-in for the Tapjoy SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.tapjoy;

/**
 * Why a placement's request failed.
 */
public class TJError {

    public final String message;

    public TJError(String message) {
        this.message = message;
    }
}
