package com.mivorio.dev794332.app931159;

/**
 * Status of a playlist manager. Stored by name in shared preferences and sent by name in
 * broadcasts, so the constant names must not change.
 */
public enum PlaylistStatus {
    /**
     * Only names are stored, so constants may be added or reordered, never renamed.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
