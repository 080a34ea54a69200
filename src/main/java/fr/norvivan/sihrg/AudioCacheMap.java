/*
 * Keeps one record per URL for the download cache in an insertion-ordered map guarded by the
 * object's lock. Each record holds a state, a kept flag, paths and a playback position. Setters
 * create a record on first use through track, which names its file from the URL, and they report
 * real changes to the status listener after the lock is released. load and save move the whole map
 * to and from a private file as a version int, a count, then each record's fields in one fixed
 * order, so the two must change together.
 */
package fr.norvivan.sihrg;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's records, one per URL, and where their files live. Every downloaded file is
 * kept in one directory under the app's external files, named after its URL. The records are
 * written to and read from a private app file (see save and load). The methods may be called from
 * any thread; the listeners are called on the thread that made the change, outside the lock.
 */
public class AudioCacheMap {

    /**
     * A shared empty map. A service that finds this map as its cache makes a map of its own.
     */
    public static final AudioCacheMap DEFAULT_CACHE = new AudioCacheMap(null);

    /**
     * The same place as Context.getExternalFilesDir(null) + "/audio_cache", found without a
     * Context, since the maps are made before their service has one.
     */
    private static final String DIRECTORY =
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";
    /**
     * Shared by download temp files (getTempPath) and the save file's temp copy, e.g.
     * "audio_cache.dat.tmp".
     */
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Written first by save; load rejects a file whose first int differs, so a change to the
     * record layout needs a new value here.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Told when setDownloaded(url, false) removes a file that was still on disk.
     */
    public interface DeleteListener {
        void onDelete(String url, String filePath, boolean deleted);
    }

    /**
     * Both listeners are public fields read once into a local before each call, so a listener
     * cleared from another thread between the null check and the call cannot cause a
     * NullPointerException.
     */
    public DeleteListener deleteListener;
    public CacheRequest.StatusListener statusListener;

    /**
     * Insertion order is kept, so save writes records in the order their URLs were first tracked;
     * putAll onto an existing key keeps that key's old place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    //==============================================================================================
    // Files
    //==============================================================================================
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * The file kept for a URL: the record's file when the URL is tracked, otherwise a name made
     * from the URL's MD5 and its extension, e.g. ".../audio_cache/9e107d9d372bb6826bd81d3542a419d6.mp3".
     * An absolute path (a record's filePath) is already a file path and is returned as it is.
     */
    public String getFilePath(String url) {
        if (url.startsWith("/")) {
            return url;
        }
        synchronized (this) {
            CacheItem item = items.get(url);
            // A record with an empty filePath falls through to the derived name, as if the URL
            // were untracked.
            if (item != null && item.filePath.length() > 0) {
                return item.filePath;
            }
        }
        String name = md5(url);
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null && extension.length() > 0) {
            name = name + "." + extension;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The file a download is written to before it is renamed; FileFetcher uses the same suffix.
     */
    public String getTempPath(String url) {
        // Always the file path plus ".tmp", so an absolute path passed as url simply gets ".tmp"
        // added.
        return getFilePath(url) + TEMP_SUFFIX;
    }

    //==============================================================================================
    // Records
    //==============================================================================================
    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * True while the URL's downloaded file is kept (setDownloaded(url, true)).
     */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // pinned is the flag setDownloaded sets; a tracked URL in any state counts as cached only
        // while it is true.
        return item != null && item.pinned;
    }

    /**
     * A copy of the URL's record, or an empty record when the URL is not tracked.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    // Each setter starts tracking an untracked URL. The status listener hears every change of
    // state, downloaded flag or position, which is what marks the service's cache as unsaved.
    public void setState(String url, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = track(url);
            // changed is decided under the lock, but the listener is called after the lock is
            // released, so it never runs while this map's lock is held.
            changed = (item.state != state);
            item.state = state;
        }
        if (changed) {
            notifyStatus(url, state);
        }
    }

    /**
     * Clearing the flag also removes the URL's file if it is still on disk, and tells the delete
     * listener how that went.
     */
    public void setDownloaded(String url, boolean downloaded) {
        boolean changed;
        CacheItem.CacheState state;
        String filePath;
        synchronized (this) {
            CacheItem item = track(url);
            // Only a change of the flag is reported, but a cleared flag always tries to remove the
            // file, so calling this again with false still removes a file found on disk.
            changed = (item.pinned != downloaded);
            item.pinned = downloaded;
            // State and filePath are read under the lock; the deletion and both listener calls
            // then run outside it with these values, and the status sent is the record's unchanged
            // state.
            state = item.state;
            filePath = item.filePath;
        }
        if (!downloaded) {
            File file = new File(filePath);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(url, filePath, deleted);
                }
            }
        }
        if (changed) {
            notifyStatus(url, state);
        }
    }

    /**
     * Stores the playback position (milliseconds) for the URL.
     */
    public void setProgress(String url, int progress) {
        boolean changed;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = track(url);
            changed = (item.progress != progress);
            item.progress = progress;
            state = item.state;
        }
        if (changed) {
            notifyStatus(url, state);
        }
    }

    public synchronized void setTempPath(String url, String tempPath) {
        // No listener is told, so a new temp path alone does not mark the cache as unsaved.
        track(url).tempPath = tempPath;
    }

    /**
     * Copies the other map's records into this one. Where both track a URL, the other map's record
     * replaces this one's.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's records are copied under its own lock, then added under this one. The
        // two locks are never held together, so two maps merging into each other at once cannot
        // deadlock. No listener hears of merged records.
        Map<String, CacheItem> records = other.copyItems();
        synchronized (this) {
            items.putAll(records);
        }
    }

    //==============================================================================================
    // Loading and saving
    //==============================================================================================

    /**
     * Reads the records saved in the app's private file. They are added only once the whole file
     * is read, so a cancelled load leaves the map as it was. Throws FileNotFoundException when the
     * file is missing.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheUpdater
        // treats as an empty cache.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version: " + filename);
            }
            // Records are read until this count is reached; a file shorter than its count ends in
            // an EOFException, which is an IOException.
            int count = in.readInt();
            Map<String, CacheItem> records = new LinkedHashMap<String, CacheItem>();
            for (int i = 0; i < count; i++) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    return;
                }
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                String state = in.readUTF();
                try {
                    // valueOf throws for a name that is no longer in CacheState; it is turned into
                    // an IOException, so callers catch a single type.
                    item.state = CacheItem.CacheState.valueOf(state);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache state: " + state);
                }
                item.pinned = in.readBoolean();
                item.filePath = in.readUTF();
                item.tempPath = in.readUTF();
                item.progress = in.readInt();
                records.put(url, item);
            }
            synchronized (this) {
                // Loaded records replace existing ones for the same URL and leave the others
                // untouched; no listener is told.
                items.putAll(records);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the records to the app's private file. The data goes to filename + ".tmp" first and
     * replaces the file only when complete, so a cancelled or failed save keeps the previous file.
     */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        // A snapshot, so the lock is not held while writing; changes made during the save wait for
        // the next save.
        Map<String, CacheItem> records = copyItems();
        String tempName = filename + TEMP_SUFFIX;
        boolean complete = false;
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(records.size());
            for (Map.Entry<String, CacheItem> entry : records.entrySet()) {
                if (cancelSignal != null && cancelSignal.isCancelled()) {
                    // Returns normally with complete false, so the finally deletes the temp file
                    // and the old file stays; callers can tell a cancel from success only through
                    // the signal.
                    return;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.filePath);
                out.writeUTF(item.tempPath);
                out.writeInt(item.progress);
            }
            out.flush();
            // Set only after the last record is flushed, so an exception anywhere above also
            // removes the temp file.
            complete = true;
        } finally {
            out.close();
            if (!complete) {
                context.deleteFile(tempName);
            }
        }
        // Reached only after a full write; a failed rename leaves the old file and the temp file
        // as they are.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    //==============================================================================================
    // Helpers
    //==============================================================================================

    // Must be called holding the lock.
    private CacheItem track(String url) {
        // getFilePath takes the lock again, which Java allows for the owning thread, and for this
        // still-untracked URL it returns the hashed path.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            item.filePath = getFilePath(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * Each record goes through copy(), and the new map is returned so callers can read it without
     * the lock.
     */
    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> records = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            records.put(entry.getKey(), entry.getValue().copy());
        }
        return records;
    }

    private void notifyStatus(String url, CacheItem.CacheState state) {
        CacheRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    private static String md5(String text) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so the catches only turn checked
            // exceptions into unchecked ones.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask makes each byte a value from 0 to 255; e.g. byte -1 becomes 255 and
                // prints "ff", so the 16 digest bytes always give a 32-character lowercase name.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
