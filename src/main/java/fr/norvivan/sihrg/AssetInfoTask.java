package fr.norvivan.sihrg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the APK. The screen opens the asset and hands its
 * descriptor to execute; the task closes it when done.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;
    private TrackMetadata metadata;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            metadata = TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: the callback gets null.
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                file.close();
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
