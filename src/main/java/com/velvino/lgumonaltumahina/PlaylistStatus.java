package com.velvino.lgumonaltumahina;

/**
 * What a PlaylistManager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, so a rename breaks values saved earlier.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
