/*
 * Holds one URL's cache record: its state, final and temporary paths, pin flag and playback
 * position. copy duplicates every field, so a caller gets a copy that later changes to the map's
 * own record do not reach.
 */
package fr.norvivan.sihrg;

/**
 * One URL's record in an AudioCacheMap. getItem hands out copies, so a record read off the main
 * thread does not change under its reader.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED,
        STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * Where the URL's file is kept, in the map's download directory.
     */
    public String filePath = "";
    /**
     * Where the file is written while it downloads; it is renamed to filePath when complete.
     */
    public String tempPath = "";
    /**
     * Set while the downloaded file is kept for this URL (AudioCacheMap.setDownloaded).
     */
    public boolean pinned;
    /**
     * The stored playback position in milliseconds.
     */
    public int progress;

    /**
     * A record for an untracked URL: state NONE, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field added to the class must also be copied here, or copies will hold its default value
     * instead.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.filePath = filePath;
        item.tempPath = tempPath;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
