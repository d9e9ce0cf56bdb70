/*
 * Loads one saved cache map file on the IntentService worker thread, registers it with
 * AudioCacheService under the file's name, and answers with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. The answer carries the file name and echoes the caller's
 * merge-and-delete flag, so the receiver decides what to do with the loaded map.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file and registers the map under its name before answering.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_MERGE_AND_DELETE = "com.ixnerio.ikikardesh.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // registerMap runs only when load returned, so a failed read leaves any registered map
            // in place.
            AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // A missing file is told apart from other read errors: load lets the
            // FileNotFoundException from openFileInput pass through, while corrupt JSON arrives as
            // a plain IOException.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.ixnerio.ikikardesh.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
