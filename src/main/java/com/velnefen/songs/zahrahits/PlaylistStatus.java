/*
 * Names the states the playlist manager reports: UNKNOWN, then the steps and outcomes of loading,
 * saving and expanding.
 */
package com.velnefen.songs.zahrahits;

/**
 * What the playlist manager last did, as it stores it for the static status queries.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
