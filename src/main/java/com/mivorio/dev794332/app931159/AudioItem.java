package com.mivorio.dev794332.app931159;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an http URL, an asset name (relative to the playlist's
 * folder) or a file path, depending on the type.
 */
public class AudioItem implements Parcelable {
    public String uri, title, description, artist, album, year;
    public TrackType type;

    /** The values of the track_types string arrays. */
    public enum TrackType {
        STREAM, REMOTE, ASSET, FILE, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Parses a track_types value such as "stream" or "feed". */
        public static TrackType parse(String value) {
            // Locale.ROOT keeps the upper-casing the same under any device locale, so "feed"
            // always becomes FEED. An unknown value throws IllegalArgumentException and a null
            // value throws NullPointerException.
            return valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Its uri is null, so isSameAs never matches it to any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A remote file that can be downloaded; live streams are not. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True when the uri is an http(s) address worth sharing: a stream, a remote file or a feed. */
    public boolean isRemote() {
        return type == TrackType.STREAM || type == TrackType.REMOTE || type == TrackType.FEED;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Same type and uri. The empty item matches no item. */
    public boolean isSameAs(AudioItem o) {
        // A null uri never matches, and neither does the same uri with another type.
        return o != null && uri != null && uri.equals(o.uri) && type == o.type;
    }

    /** Null-safe; a missing item is never the same as another. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && (a == b || a.isSameAs(b));
    }

    /** Shared placeholder that matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name, so reordering the TrackType constants does not break a parcel.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow the order of writeToParcel: uri, title, description, artist,
            // album, year, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
