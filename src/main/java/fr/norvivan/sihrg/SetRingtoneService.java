/*
 * Handles each request on the IntentService worker thread, one at a time: onHandleIntent checks
 * the item and sound type, opens the track as a stream, and saveSound copies it and returns its
 * media store row. That uri then becomes the default for the type through RingtoneManager.
 * getDirectoryType links each type to its public folder, findSound lets a repeated request reuse
 * the earlier row, and every path, early return included, ends in a broadcast.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound. The track (an asset under the
 * playlist's folder, or a remote file) is copied into the matching public folder, registered with
 * the media store as that kind of sound and made the default one. The result is a local
 * RINGTONE_SET or ERROR broadcast that carries the request's extras.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras the caller sets; all of them come back in the result broadcast.
     */
    public static final String EXTRA_AUDIO_ITEM = "fr.norvivan.sihrg.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "fr.norvivan.sihrg.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "fr.norvivan.sihrg.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see them.
     */
    public static final String ACTION_RINGTONE_SET = "fr.norvivan.sihrg.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "fr.norvivan.sihrg.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // RINGTONE_TYPE is one of RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4).
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Null for any other type, which the check below turns into an ERROR broadcast.
        String directory = getDirectoryType(type);
        // A live stream has no end, so it can't be copied.
        if ((item == null) || !item.hasUrl() || item.stream.isLive() || (directory == null)) {
            broadcast(ACTION_ERROR, intent);
            return;
        }
        // connection stays null for an asset; both are released in the finally block whatever
        // happens.
        HttpURLConnection connection = null;
        InputStream in = null;
        String fileName;
        try {
            if (item.isAsset()) {
                // The same path the screens open the asset with.
                in = getAssets().open((folder != null) && !"".equals(folder) ? folder + "/" + item.url : item.url);
                fileName = new File(item.url).getName();
            } else {
                // The name comes from the url alone, so the same url gives the same file name and
                // a repeated request lands on the same file.
                fileName = URLUtil.guessFileName(item.url, null, null);
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                // Any status other than 200 is treated as a failure and ends in an ERROR
                // broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
                }
                in = connection.getInputStream();
            }
            Uri uri = saveSound(in, fileName, item.title, type, directory);
            // Runs only after the file and its row exist, so the default never points at a
            // half-copied sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            broadcast(ACTION_RINGTONE_SET, intent);
        } catch (IOException | RuntimeException e) {
            // The media store and the settings refuse with runtime exceptions, for example a
            // SecurityException once WRITE_SETTINGS or the storage permission is withdrawn.
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the track into the public directory and registers it with the media store as a sound
     * of the given type only. An earlier copy of the same file is overwritten and its row
     * updated, so setting a track twice does not list it twice.
     */
    private Uri saveSound(InputStream in, String fileName, String title, int type, String directory) throws IOException {
        ContentResolver resolver = getContentResolver();
        // The public folders are on the shared external storage.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Example: "b.mp3" gives extension "mp3" and type "audio/mpeg"; a name without a known
        // extension gives null.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (title != null) && (title.length() > 0) ? title : fileName);
        // The tracks are MP3 files unless their extension says otherwise.
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Exactly one of the three flags is true, so the sound is listed only under its own kind.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // Android 10 and later go through the media store; earlier versions write the file
        // directly and register its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Since Android 10 the media store makes the file in the public folder itself. A new
            // row stays pending, hidden from other apps, until the copy is complete.
            String relativePath = directory + "/";
            // For a ringtone this looks for RELATIVE_PATH "Ringtones/" with the same DISPLAY_NAME;
            // a match is reused instead of inserting a second row.
            Uri uri = findSound(resolver, table, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, fileName});
            // Records whether this call created the row, so a failed copy deletes only a new row
            // and an existing one keeps its entry.
            boolean added = (uri == null);
            if (added) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(table, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + relativePath + fileName);
                }
            }
            try {
                // "wt" truncates the file, so a shorter track does not leave the tail of an older,
                // longer one.
                copy(in, resolver.openOutputStream(uri, "wt"));
            } catch (IOException e) {
                if (added) {
                    resolver.delete(uri, null, null);
                }
                throw e;
            }
            // The same values go into the update, which publishes a new row and refreshes the
            // title, type and flags of a reused one.
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }

        File directoryFile = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is only tried when the folder is missing, since it returns false for a folder
        // that already exists.
        if (!directoryFile.isDirectory() && !directoryFile.mkdirs()) {
            throw new IOException("Unable to create " + directoryFile);
        }
        File file = new File(directoryFile, fileName);
        try {
            // FileOutputStream truncates, so an earlier copy with the same name is replaced; copy
            // closes the stream.
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // A partial copy is not left in the public folder.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        // DATA and SIZE are set only after the copy, when the path exists and its length is final.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Matching on the absolute path finds the row of an earlier copy, which is updated in
        // place.
        Uri uri = findSound(resolver, table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        if (uri != null) {
            resolver.update(uri, values, null, null);
            return uri;
        }
        uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store refused " + path);
        }
        return uri;
    }

    /**
     * The row the selection finds, or null.
     */
    private static Uri findSound(ContentResolver resolver, Uri table, String selection, String[] selectionArgs) {
        // Only _ID is fetched; if several rows match, the first one the cursor returns is used.
        Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // The id is appended to the table uri, giving the content uri of that single row.
            return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies everything and closes the output, not the input.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Closing flushes the output; the caller's finally closes the input.
            out.close();
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers can tell which item and type the result
        // is for.
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
