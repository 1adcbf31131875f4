package com.dorrarex.SDK;

/**
 * The message codes of Dorrarex's handler. The handler indexes values() by code, so each code is
 * its ordinal.
 */
enum ApiModel {
    DORRAREX_API_MODEL_REPORT,
    DORRAREX_API_MODEL_ACTION,
    DORRAREX_API_MODEL_ACTIVE,
    DORRAREX_API_MODEL_UPDATECONFIG,
    DORRAREX_API_MODEL_PLAYAD,
    DORRAREX_API_MODEL_SHARE,
    DORRAREX_API_MODEL_PRELOADCHECK,
    DORRAREX_API_MODEL_PRELOADADLIST,
    DORRAREX_API_MODEL_LOG,
    DORRAREX_API_MODEL_SPASHADPRELOAD,
    DORRAREX_API_MODEL_SPASHADPLAY,
    DORRAREX_API_MODEL_SPASHADREPORT;

    public int getCode() {
        return ordinal();
    }
}
