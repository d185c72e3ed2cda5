package com.mivorio.dev798759.app1026934;

/**
 * One entry of the download cache: where a track is in its download or playback, whether its file
 * is kept (pinned) and where that file is.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean pinned;
    public CacheState state = CacheState.NONE;
    /** Never null; empty until a download is given a file. */
    public String filePath = "";
    /** The listening position kept for the track (setProgress); it is not saved to the file. */
    int progress;

    /** A fresh entry for a key the cache does not track. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
