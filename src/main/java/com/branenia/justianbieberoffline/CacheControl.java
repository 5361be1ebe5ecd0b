/*
 * Declares the per-item operations a bound client can call on the current cache, along with the
 * callback type used for status changes.
 */
package com.branenia.justianbieberoffline;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client for the items of its current cache.
 */
public interface CacheControl {
    /**
     * AudioCacheMap.setStatusAt calls this with the map's lock held, after it has stored the new
     * status and time.
     */
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String key);

    String getItemName(String key);

    String getCacheDirectory();

    void setItemKept(String cacheItemKey, boolean keep);

    void setItemStatus(String cacheItemKey, CacheItem.Status status);

    void setItemStatusAt(String cacheItemKey, int timestampSeconds, CacheItem.Status status);

    void setItemSize(String cacheItemKey, int size);

    boolean download(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplayIntent);

    boolean deleteItem(String fromUri);
}
