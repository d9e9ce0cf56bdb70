/*
 * Describes one playlist track with its address, tags and TrackType, and moves it between
 * components as a Parcelable. The type checks decide how it is played and whether it may be
 * cached; isSameAs and matches compare tracks by type and uri, and the shared empty item is
 * matched only by identity.
 */
package com.ixnerio.ikikardesh;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is the track's address: an asset name under the playlist's
 * folder, a file path, or a URL. It is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as written in the screens' _track_types arrays ("asset", "file", "url",
     * "stream").
     */
    public enum TrackType {
        ASSET, FILE, URL, STREAM;

        static TrackType parse(String value) {
            // Trims and upper-cases with Locale.US, so " url " parses and a locale such as Turkish
            // does not turn "file" into a name valueOf rejects; an unknown name throws
            // IllegalArgumentException.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * With a null uri, isSameAs is false for this item even against itself, so only matches,
     * through identity, recognises it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The shared empty item; callers compare it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A URL that is not a live stream may be downloaded to the cache.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Type and a non-null equal uri must both agree; the other fields are ignored.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean matches(AudioItem a, AudioItem b) {
        // True for two nulls or the same object, so two references to the empty item match.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must equal the read order in createFromParcel; type is written by
        // name and must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null and set after album, artist and year, so the reads follow
            // the write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
