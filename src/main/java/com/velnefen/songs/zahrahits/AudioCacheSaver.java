/*
 * Saves one registered cache map to private storage on an IntentService worker thread, after
 * putting the service in the foreground with a download notification. The result goes out as a
 * local broadcast with the request's extras. AudioCacheUpdater subclasses this class to reuse the
 * same start-up.
 */
package com.velnefen.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name and
 * broadcasts AudioCacheSaver.broadcast.SAVED, or ERROR, with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * One id for every start, so repeated starts update the same notification.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread while keeping this onStartCommand.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    /**
     * Started with startForegroundService, so it enters the foreground before its work is queued,
     * on the audio cache's notification channel.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        try {
            // A name with no registered map is reported as ERROR and no file is touched.
            if (map != null) {
                map.write(this, fileName);
                result = "SAVED";
            }
        } catch (IOException e) {
            // Reported as ERROR
        }
        FileDownloader.broadcast(this, intent, "com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast." + result);
    }
}
