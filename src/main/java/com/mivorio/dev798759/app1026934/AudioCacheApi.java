package com.mivorio.dev798759.app1026934;

import android.app.PendingIntent;

/**
 * What a bound screen may ask of the download cache (AudioCacheService). Entries are keyed by the
 * track's URL, the cache key.
 */
public interface AudioCacheApi {

    /** Told of every state change of an entry. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void mergeCache(String fromFilename);

    boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String cacheKey);

    void cancelDownload(String cacheKey);

    boolean deleteCachedFile(String cacheKey);

    CacheItem getCacheItem(String key);

    boolean isTracked(String cacheKey);

    boolean isInCache(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int progress);

    void setPinned(String key, boolean pinned);
}
