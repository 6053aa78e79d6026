package com.dordabex.ahmad;

/**
 * <b>CacheItem</b> is one file of the audio cache, kept under the remote URI it was downloaded
 * from.
 */
public class CacheItem {

    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /** The remote URI. */
    public String key = "";
    /** Full path of the cached file. */
    public String path = "";
    public CacheItemStatus status = CacheItemStatus.READY;
    /** True while the file is in the cache. */
    public boolean flag;
    public int priority;

    /**
     * Returns an empty item.
     */
    public static CacheItem builder() {
        return new CacheItem();
    }
}
