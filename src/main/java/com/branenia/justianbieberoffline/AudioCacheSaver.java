/*
 * Saves an in-memory cache to internal storage as a foreground IntentService, so the write runs
 * under an ongoing notification. The map is looked up in AudioCacheService by FILENAME, written
 * with AudioCacheMap.write, and the outcome is reported by local broadcast. AudioCacheUpdater
 * reuses the static write and the notification builder.
 */
package com.branenia.justianbieberoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link android.app.IntentService}, started in the foreground, that writes the cache
 * registered under FILENAME to the app's internal file of that name, and answers SAVED, ERROR or
 * CANCELLED with FILENAME through the local broadcast manager.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Called once per service instance in onCreate, so the notification stays up while queued
        // intents are handled.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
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
        final AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        // Defaults to ERROR, which is the answer when no map is registered under FILENAME or when
        // the write throws.
        String action = "com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.ERROR";
        // A destroyed service answers CANCELLED without writing.
        if (cancelled) {
            action = "com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.CANCELLED";
        } else if (audioCacheMap != null) {
            try {
                write(this, filename, audioCacheMap);
                action = "com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
        broadcaster.sendBroadcast(answer);
    }

    /**
     * The notification of the services that write cache files in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        // Uses channel id audio_cache and is ongoing, so the user cannot swipe it away while a
        // write runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    static void write(Context context, String filename, AudioCacheMap audioCacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file; the stream is closed in finally
        // even when the write throws.
        final OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            audioCacheMap.write(out);
        } finally {
            out.close();
        }
    }
}
