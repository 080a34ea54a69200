/*
 * Lets the info tasks hand the tags they read, or null, back to their caller.
 */
package fr.norvivan.sihrg;

/**
 * Receives what AssetInfoTask or RemoteInfoTask read from a file, on the main thread. The
 * metadata is null when nothing could be read.
 */
public interface TrackInfoCallback {

    void onTrackMetadata(TrackMetadata metadata);
}
