/*
 * Loads a saved cache file into memory on the IntentService worker thread, hands the map to
 * AudioCacheService, and reports the outcome by local broadcast. The cancelled flag is set when
 * the service is destroyed. It is checked before and after the read, so a loader destroyed during
 * the read skips registering. AudioCacheUpdater reuses the static read to fall back on the saved
 * file.
 */
package com.branenia.justianbieberoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link android.app.IntentService} that reads the app's internal file FILENAME into a new
 * cache, registers it with AudioCacheService under that name, and answers LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE through the local
 * broadcast manager.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
        // Stays CANCELLED unless a branch below replaces it, so a read that ends after destruction
        // still answers CANCELLED.
        String action = "com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.CANCELLED";
        if (!cancelled) {
            try {
                final AudioCacheMap audioCacheMap = read(this, filename);
                if (!cancelled) {
                    AudioCacheService.registerCacheMap(filename, audioCacheMap);
                    action = "com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.LOADED";
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to answer FILE_NOT_FOUND rather than ERROR.
                action = "com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.ERROR";
            }
        }
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, defaulting to false, for the receiver to act on.
        answer.putExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", false));
        broadcaster.sendBroadcast(answer);
    }

    /**
     * @return a new map of AudioCacheService.cacheCapacity() items read from the app's internal
     * file of that name
     * @throws FileNotFoundException when there is no such file
     * @throws IOException when the file can't be read as a cache
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map is built before the file is opened, so a missing file throws from openFileInput
        // and the empty map is simply dropped.
        final AudioCacheMap audioCacheMap = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        final InputStream in = context.openFileInput(filename);
        try {
            audioCacheMap.read(in);
        } catch (IllegalArgumentException e) {
            // An unknown status name makes CacheItem.Status.valueOf throw
            // IllegalArgumentException; wrapping it lets callers handle a corrupt file like any
            // other read failure.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return audioCacheMap;
    }
}
