/*
 * Applies a finished download to a cache that may exist only on disk, under the same foreground
 * notification as AudioCacheSaver. The map comes from AudioCacheService if one is registered, else
 * from AudioCacheLoader.read, else a new empty map. The item is updated and the whole map is
 * written back with AudioCacheSaver.write.
 */
package com.branenia.justianbieberoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService}, started in the foreground, that records a finished
 * download in the cache it was started for when that cache is no longer the current one. It
 * answers SAVED, ERROR or CANCELLED through the local broadcast manager, with the extras of the
 * intent that started it.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action get no answer at all.
        if (intent == null || !"com.branenia.justianbieberoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.branenia.justianbieberoffline.extra.KEY");
        final String path = intent.getStringExtra("com.branenia.justianbieberoffline.extra.PATH");
        String action = "com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.CANCELLED";
        if (!cancelled) {
            try {
                // the registered map, else the cache's file, else a new map
                AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
                if (audioCacheMap == null) {
                    try {
                        audioCacheMap = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a new map; any other read failure falls
                        // through to ERROR.
                        audioCacheMap = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
                    }
                }
                // Setting the file name first creates the item if it is missing, and item() spares
                // the item just added from eviction; the kept flag then protects it from later
                // evictions.
                audioCacheMap.setFileName(key, new File(path).getName());
                audioCacheMap.setKept(key, true);
                // Done last, so a status listener on a registered map already sees the file name
                // and kept flag; the time recorded is now.
                audioCacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.write(this, filename, audioCacheMap);
                action = "com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.ERROR";
            }
        }
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including KEY and PATH, go back so the receiver can tell which
        // download this answers.
        answer.putExtras(intent);
        broadcaster.sendBroadcast(answer);
    }
}
