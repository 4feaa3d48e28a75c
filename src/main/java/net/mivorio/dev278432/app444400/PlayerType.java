/*
 * Two choices stored by name in preferences. PodcastPreferences falls back to STREAM.
 */
package net.mivorio.dev278432.app444400;

/**
 * Whether the user prefers to stream music or to download it first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
