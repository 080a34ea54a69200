/*
 * A plain Parcelable record of one playlist track. It holds a url, texts, an optional artist,
 * album and year, and a type string that drives the asset, download and live checks. Two items are
 * the same track when their urls match, whatever their other fields.
 */
package fr.norvivan.sihrg;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type is one of the track types of the resource arrays: "asset"
 * (url is a file name under the playlist's asset folder), "file" (a remote audio file), "stream"
 * (a live stream) or "playlist" (an M3U or PLS list that only the PlaylistBuilder expands).
 */
public class AudioItem implements Parcelable {

    /**
     * These are compared with equals against type, so they must match the values in the resource
     * arrays exactly.
     */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    public String title;
    public String description;
    public String url;
    /**
     * The four-argument constructor leaves these null; only the Parcel constructor and callers set
     * them.
     */
    public String artist;
    public String album;
    public String year;
    /**
     * stream is fixed when the item is built, so changing type later does not change isLive.
     */
    public String type;
    /**
     * Follows the type given to the constructor; only a "stream" item is live.
     */
    public final Stream stream;

    /**
     * How the item is played: a live stream has no end and no length, and can't be downloaded.
     */
    public static final class Stream {
        private final boolean live;

        Stream(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        // A null or any other type gives a stream that is not live.
        this.stream = new Stream(TYPE_STREAM.equals(type));
    }

    private AudioItem(Parcel in) {
        // Java evaluates these arguments left to right, reading url, title, description and type
        // in the order writeToParcel wrote them; the shared constructor then rebuilds stream from
        // type.
        this(in.readString(), in.readString(), in.readString(), in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * A new item with no url, which is the same track as no other item.
     */
    public static AudioItem empty() {
        // With a null type the item is not an asset, not downloadable and not live.
        return new AudioItem(null, null, null, null);
    }

    public boolean hasUrl() {
        return (url != null) && (url.length() > 0);
    }

    public boolean isAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * Only a remote file can go to the download cache; assets are already on the device.
     */
    public boolean isDownloadable() {
        return TYPE_FILE.equals(type) && hasUrl();
    }

    /**
     * The same track is the same url. An item without one matches nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        // E.g. two items with url "a.mp3" and different titles match. An item with a null url
        // matches nothing, and a null other.url gives false from equals.
        return (other != null) && hasUrl() && url.equals(other.url);
    }

    public static boolean areSameTrack(AudioItem first, AudioItem second) {
        return (first != null) && first.isSameTrack(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads them.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
