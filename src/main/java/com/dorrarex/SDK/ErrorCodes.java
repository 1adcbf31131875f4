package com.dorrarex.SDK;

/**
 * Error codes the endcard page's events can raise.
 */
class ErrorCodes {
    /**
     * The endcard asked for an event that the ad screen does not know.
     */
    static final int IEC_ERROR_CODE_UNKNOWFUNCTION = 1001;
}
