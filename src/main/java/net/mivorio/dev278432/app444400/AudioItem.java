/*
 * Describes one playlist track as a Parcelable value: its uri, text and tag fields and its media
 * type, with checks for how each type is handled. Two items are the same when their type and uri
 * match; titles and tags don't count. writeToParcel writes the fields in a fixed order, and
 * CREATOR reads them back in that order.
 */
package net.mivorio.dev278432.app444400;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name relative to the playlist's folder, or a web
 * URL; it is also the track's key in the download cache.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds named in the RadioNNN_track_types arrays: "asset", "file", "stream", "playlist".
     */
    public enum MediaType {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static MediaType fromString(String s) {
            // Upper-cases with Locale.US, so "asset" maps to ASSET whatever the device locale; an
            // unknown kind throws IllegalArgumentException.
            return valueOf(s.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance; its fields are public, so a change to it is seen by every caller of
     * empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.ASSET);

    public String title;
    public String description;
    /**
     * Tags default to empty strings, so items built without tag data don't hold null there.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public MediaType type;

    AudioItem(String uri, String title, String description, MediaType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identical references, including two nulls, count as the same; a null a with a non-null b
        // does not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == MediaType.ASSET;
    }

    /**
     * A remote audio file, which may be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == MediaType.FILE;
    }

    /**
     * The uri is a web address worth adding to shared text.
     */
    public boolean isShareable() {
        return type == MediaType.FILE || type == MediaType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        // This item's uri must be non-null; a null uri on the other item just compares unequal.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // The type is written by name, so CREATOR's valueOf needs the same constant names on both
        // sides.
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), MediaType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
