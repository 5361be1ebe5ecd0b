/*
 * A plain mutable record of one cache entry, read and written by AudioCacheMap under its lock.
 */
package com.branenia.justianbieberoffline;

/**
 * One cached URL: its key (the URL), the name of its file in the cache folder, its status, its
 * size, whether it is kept out of eviction, and the time in seconds of its last status.
 */
public class CacheItem {
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public final String key;
    /**
     * An empty name means there is no file yet; AudioCacheMap.isCached tests exactly that.
     */
    public String fileName = "";
    public Status status = Status.READY;
    public int size;
    public boolean kept;
    public int timestampSeconds;

    public CacheItem(String key) {
        this.key = key;
    }

    /**
     * @return the item given for a key that has none, never null
     */
    public static CacheItem empty() {
        // Returns a new object on each call, so changes made to it never reach other callers or
        // any map.
        return new CacheItem("");
    }
}
