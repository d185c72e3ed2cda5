package com.mivorio.dev798759.app1026934;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Cache records are keyed by its uri, so two items with the same uri are
 * the same track.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a playlist's track_types array. */
    public enum TrackType {
        /** A file bundled under the assets, in the playlist's folder. */
        ASSET,
        /** A remote audio file: streamed, and downloadable to the cache. */
        FILE,
        /** A live SHOUTcast stream. */
        STREAM,
        /** An RSS feed whose items the playlist manager expands into FILE tracks. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named in a track_types entry; an unknown name is a FILE. */
        public static TrackType parse(String name) {
            try {
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return FILE;
            }
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Never null. */
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A shared item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both items are there and are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /** Whether the other item is the same track, that is, has the same uri. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that the cache can fetch. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isWebUrl();
    }

    public boolean isWebUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.FILE);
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
