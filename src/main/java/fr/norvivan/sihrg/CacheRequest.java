/*
 * Declares what the screens can see of the cache. Its one member is the listener that is told of
 * each record change, with the URL and the new state.
 */
package fr.norvivan.sihrg;

/**
 * The side of AudioCacheService that the screens hold while they wait on the cache.
 */
public interface CacheRequest {

    /**
     * Hears each change to a cache record, with the URL and the record's state after the change.
     * It may be called on any thread that changes the map.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
