/*
 * A mutable record with package-private fields, which AudioCacheMap changes through its
 * synchronized setters.
 */
package com.velnefen.songs.zahrahits;

/**
 * One cached URL: the name of its file in the cache directory, whether that file is downloaded,
 * and the status and progress of its download.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String fileName = "";
    boolean downloaded;
    Status status = Status.READY;
    int progress;

    /**
     * A new object on each call, so callers never share changed defaults.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
