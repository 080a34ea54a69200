/*
 * Names the loading, expanding and saving stages a playlist manager reports, with their outcomes;
 * renaming a constant leaves stored names unreadable to valueOf.
 */
package fr.norvivan.sihrg;

/**
 * What a playlist manager is doing or last did. The managers store name() under their "STATUS"
 * preference and send it as the STATUS extra; valueOf reads it back.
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
