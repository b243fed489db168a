/*
 * The uri and type are fixed at construction, while the title and the tag fields can be changed
 * later. Checks on the type and uri decide how a track is sourced. The Parcelable form carries all
 * seven fields, written and read in the same order.
 */
package com.taltezo.songs.famsdev;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist: an asset file (relative to Playlist.folder), a remote file or a live stream.
 * The uri is also the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, from the screen's track types array. */
    public enum TrackType {
        /**
         * PLAYLIST is a valid type, but isLiveStream is true only for LIVE_STREAM.
         */
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final TrackType type;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Each call returns a new instance, so changing its title does not affect other empty items.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE && isRemote();
    }

    /**
     * The description, artist, album and year are ignored, and titles are compared null-safely, so
     * two items that differ only in title are not the same.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // Two nulls count as equal, and a null compared with a non-null item is false.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The type travels by constant name and is restored with valueOf, so writes here must stay
        // in step with the reads in CREATOR.
        out.writeString(type.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The title and description are passed as null and then read in the order they were
            // written.
            AudioItem item = new AudioItem(in.readString(), null, null, TrackType.valueOf(in.readString()));
            item.title = in.readString();
            item.description = in.readString();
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
