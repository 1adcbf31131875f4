// Stand-in for the Chartboost SDK (no registry serves it); a plain stand-in, not the real SDK.
package com.chartboost.sdk.Model;

/**
 * The SDK's errors.
 */
public class CBError {

    /** Why an ad could not be loaded or shown. */
    public enum CBImpressionError {
        /** The SDK was not started with an app id and signature. */
        SESSION_NOT_STARTED,
        /** No ad is cached for the location. */
        NO_AD_FOUND
    }
}
