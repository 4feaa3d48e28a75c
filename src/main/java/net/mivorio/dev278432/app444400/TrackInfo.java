/*
 * Copies five tags out of a MediaMetadataRetriever once, in the constructor, so the values stay
 * usable after the retriever is released. tag turns the retriever's null for an absent key into an
 * empty string, which is why the year can be tested by length.
 */
package net.mivorio.dev278432.app444400;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset, as MetadataTask and AssetInfoTask read them. A missing tag
 * is "".
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Reads the tags of the retriever's data source. Without a year tag, the year is the date tag.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String yearTag = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        // The date tag is used as the retriever returns it, not cut down to a year.
        year = yearTag.length() > 0 ? yearTag : tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
