/*
 * Lists the statuses that PlaylistManager writes to shared preferences and broadcasts by name,
 * grouped by its loading, expanding and saving tasks.
 */
package com.branenia.justianbieberoffline;

/**
 * The status that the playlist manager records for its last task.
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
