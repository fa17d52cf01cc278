package com.dormeria.djnarutobluebird2020;

/**
 * The step a PlaylistManager is at. Its name is stored in shared preferences and read back with
 * valueOf, so a constant keeps its name once stored.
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
