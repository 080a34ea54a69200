/*
 * Holds the artist, album and year tags of an audio file. The static read method takes them from a
 * MediaMetadataRetriever whose data source the caller has already set, and it either builds the
 * holder or returns null.
 */
package fr.norvivan.sihrg;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of an audio file, as its tags give them. A tag the file lacks is null.
 */
public class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Null when the file has none of
     * the three.
     */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Example: a file tagged with an album alone still yields an object, with artist and year
        // null. Callers must therefore test both the object and each of its fields.
        if ((artist == null) && (album == null) && (year == null)) {
            return null;
        }
        return new TrackMetadata(artist, album, year);
    }
}
