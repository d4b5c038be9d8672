/*
 * Lists the states a playlist manager's last request can reach: loading, expanding and saving,
 * each with its outcomes, plus UNKNOWN and the freshness states.
 */
package com.mivorio.dev391844.app461738;

/**
 * The state of a playlist manager's last request. The managers store it in SharedPreferences by
 * name and read it back with valueOf, so the constant names must not change.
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
