/*
 * Named steps of a playlist's lifecycle: load, expand and save, each with its own error and cancel
 * outcomes.
 */
package net.mivorio.dev278432.app444400;

/**
 * Status of a station's playlist as its PlaylistManager loads, expands and saves it. The
 * managers store it in their preferences by name, so the constant names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
