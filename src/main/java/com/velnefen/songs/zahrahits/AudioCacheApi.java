/*
 * Declares what a client may ask of the audio cache: queue a URL, delete or look up an item by
 * key, and be told of each key's status change.
 */
package com.velnefen.songs.zahrahits;

/**
 * What a bound client may ask of the audio cache, and how it hears of status changes.
 */
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean queueDownload(String sourceUrl);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    String getItemPath(String key);

    String getItemFileName(String key);
}
