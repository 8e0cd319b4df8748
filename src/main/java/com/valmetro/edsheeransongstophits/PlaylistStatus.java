/*
 * Names each stage of loading, expanding and saving a playlist, with separate error and cancelled
 * outcomes for each stage.
 */
package com.valmetro.edsheeransongstophits;

/**
 * Where a playlist manager stands with its playlist. The names are stored in preferences and
 * broadcast, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
