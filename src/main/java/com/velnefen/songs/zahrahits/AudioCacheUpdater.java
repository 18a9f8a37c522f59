/*
 * Records a finished download in a cache map and saves it on an IntentService worker thread,
 * running in the foreground through its parent's onStartCommand. A registered map is changed in
 * place, so its users see the item downloaded at once. Otherwise the map is read from its file,
 * changed and written back.
 */
package com.velnefen.songs.zahrahits;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, else its file) and saves that file. Broadcasts
 * AudioCacheUpdater.broadcast.SAVED, or ERROR, with the request's extras. Like the saver, it is
 * started with startForegroundService.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if ("com.velnefen.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.KEY");
            String result = "ERROR";
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = AudioCacheMap.read(this, fileName);
                }
                // Only the last path segment is kept, since the map joins names to its own
                // directory: /x/AudioCache/abc_song.mp3 is stored as abc_song.mp3.
                map.setFileName(key, new File(intent.getStringExtra("com.velnefen.songs.zahrahits.extra.PATH")).getName());
                map.setDownloaded(key, true);
                map.write(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
            FileDownloader.broadcast(this, intent, "com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast." + result);
        }
    }
}
