/*
 * Keeps the audio cache's per-URL records in insertion order, and writes and reads them as a
 * tab-separated private file. Callers change items only through the key-based setters, which
 * create a missing item on first use. Adding past maxSize evicts the oldest entries, deletes their
 * downloaded files and reports each deletion to deleteListener. statusListener hears of status
 * changes after the lock is released. read builds a fresh map whose capacity comes from
 * AudioCacheService, and write keeps the order, so the eviction order survives a round trip.
 */
package com.velnefen.songs.zahrahits;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL -> CacheItem, in the order the URLs were added, holding at most the size it is made with.
 * Past that the oldest item is dropped and its downloaded file deleted. Shared between threads
 * through the service's registry, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A placeholder that holds nothing; the service replaces it with a real map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Volatile and read without the lock, since setStatus calls the listener after leaving its
     * synchronized block.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    private final int maxSize;
    /**
     * Touched only while holding this map's monitor. Insertion order is the eviction order used by
     * trim, and lookups do not reorder it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(int maxSize, DeleteResultListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The file is in the shared Music directory, which needs no Context.
     */
    String getDirectory() {
        // Computed on each call. Every stored file name is relative to this directory, so getPath
        // and trim join the two.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath() + File.separator;
    }

    /**
     * The URL's last path segment, made safe for a file name, behind a hash of the whole URL.
     */
    String createFileName(String url) {
        // For a/b/my song.mp3?x=1 the query is cut, leaving my song.mp3, and the space becomes _.
        // The result is the hex hash of the full URL, then _my_song.mp3. A URL ending in / gives
        // just the hash and _.
        String name = url.replaceAll("[?#].*", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(url.hashCode()) + "_" + name;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh item that is not stored. Reads see defaults (empty name, not
        // downloaded, READY, 0) and any change to it is lost; the setters go through item()
        // instead.
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean isDownloaded(String key) {
        return get(key).downloaded;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized String getFileName(String key) {
        return get(key).fileName;
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * "" when the item has no file name.
     */
    synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.isEmpty() ? "" : getDirectory() + fileName;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Read once into a local, so a listener cleared between the null check and the call is
        // never invoked as null.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Two separate locked steps. Progress is stored first, so a status listener already sees the
     * new progress, but another thread may run between the steps.
     */
    void setState(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    void merge(AudioCacheMap other) {
        // The other map's items are copied under its lock and then added under this one. Both
        // locks are never held at once, so two maps merging into each other cannot deadlock.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The CacheItem objects are shared with other, not copied. A key already here
                    // keeps this map's item.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
            // Merged items go to the end, so any eviction takes this map's oldest entries first.
            trim();
        }
    }

    /**
     * The item for key, added when there is none.
     */
    private CacheItem item(String key) {
        // Callers hold this map's lock. A new key goes to the end, and trim evicts from the front.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Called with the lock held. It removes through the iterator, oldest first, so the loop does
     * not throw ConcurrentModificationException; with maxSize 2 holding a and b, adding c removes
     * a.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > maxSize) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            CacheItem item = entry.getValue();
            // Only an item marked downloaded and holding a name has a file to delete. This
            // listener runs under the map's lock, unlike the status listener.
            if (item.downloaded && !item.fileName.isEmpty()) {
                String path = getDirectory() + item.fileName;
                boolean success = new File(path).delete();
                DeleteResultListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), path, success);
                }
            }
        }
    }

    /**
     * Writes the app's private file fileName: a line an item, in order, of its downloaded flag,
     * file name and URL, separated by tabs.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // Status and progress are not saved, so read gives back every item as READY with
                // progress 0.
                out.write(entry.getValue().downloaded + "\t" + entry.getValue().fileName + "\t" + entry.getKey() + "\n");
            }
        }
    }

    /**
     * Reads what write wrote into a new map of the service's cache size. A missing file throws
     * FileNotFoundException; a line that is not of three fields throws IOException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // Capacity comes from the service's current setting. In a file with more lines than that,
        // the oldest lines are evicted as later ones are read, and the file of any evicted item
        // marked downloaded is deleted with no listener told.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                // The limit of 3 keeps any tab after the second one inside the URL field.
                String[] fields = line.split("\t", 3);
                if (fields.length < 3) {
                    throw new IOException("Not a cache line: " + line);
                }
                // setFileName comes first and creates the item. A repeated URL updates that same
                // item, which keeps its first position. Any first field other than true, in any
                // case, reads as false.
                map.setFileName(fields[2], fields[1]);
                map.setDownloaded(fields[2], Boolean.parseBoolean(fields[0]));
            }
        }
        return map;
    }
}
