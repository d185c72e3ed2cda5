package com.mivorio.dev798759.app1026934;

/** The download cache's switches; the app has no settings screen, so all are on. */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Whether downloaded files are kept; off unpins every record. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether queued tracks are downloaded. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    /** Whether the cache may use the network. */
    public static boolean isNetworkAllowed() {
        return true;
    }
}
