/*
 * Loads a saved cache map from the app's private storage on an IntentService worker thread and
 * puts it in AudioCacheService's registry under its file name. FileDownloader.broadcast sends the
 * outcome as a local broadcast, so receivers get the request's own extras back.
 */
package com.velnefen.songs.zahrahits;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map and registers it under that name.
 * Broadcasts AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, and MERGE_AND_DELETE when it was given).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        FileDownloader.broadcast(this, intent, "com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast." + result);
    }
}
