/*
 * Reads a remote track's metadata in doInBackground and hands it to the callback in onPostExecute;
 * the metadata field carries the result between the two.
 */
package fr.norvivan.sihrg;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its http URL.
 */
public class RemoteInfoTask extends InfoTask<String> {

    private final TrackInfoCallback callback;
    private TrackMetadata metadata;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the variant with headers takes a network URL; the plain one wants a local path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // Stays null when setDataSource or reading throws, so the callback must accept null.
            metadata = TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable or not audio: the callback gets null.
            e.printStackTrace();
        } finally {
            try {
                // Released on every path, since the retriever holds native resources.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        callback.onTrackMetadata(metadata);
    }
}
