/*
 * Gives two cache switches through static getters. Both are constants fixed at true, so callers
 * read them as settings, but nothing can change them at run time.
 */
package fr.norvivan.sihrg;

/**
 * The app's cache settings. The app has no settings screen for them, so they hold the app's
 * defaults: downloads are kept in the cache, and downloads still queued when the cache was last
 * saved are started again when a screen syncs the cache.
 */
public class CacheSettings {
    private static final boolean ENABLED = true;
    private static final boolean QUEUE_ENABLED = true;

    /**
     * When false, nothing is downloaded or deleted, and downloaded records are reset by the sync.
     */
    public static boolean isEnabled() {
        return ENABLED;
    }

    public static boolean isQueueEnabled() {
        return QUEUE_ENABLED;
    }
}
