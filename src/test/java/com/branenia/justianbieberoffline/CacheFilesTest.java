/*
 * Exercises the named cache files of AudioCacheService: saving the current map through
 * AudioCacheSaver, loading or merging one through AudioCacheLoader, and reporting each outcome as
 * a broadcast. The service is only created, never started, so each test sends its own commands. It
 * then runs the helper service those commands start, using runNextStartedService, before it checks
 * files, preferences and broadcasts. Cache files sit in the app's private file area, the one that
 * openFileOutput and getFileStreamPath use.
 */
package com.branenia.justianbieberoffline;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Saving, loading and merging named cache files through AudioCacheService.
 */
public class CacheFilesTest extends AndroidHostTest {
    /**
     * One url shared by the tests. Its item is what each saved or loaded map is checked for.
     */
    private static final String URL = "http://host/song.mp3";
    private ServiceController<AudioCacheService> controller;

    @Before
    public void createService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void destroyService() {
        controller.destroy();
    }

    /**
     * Sends a start command that carries a cache file name and the only-if-changed flag. Every
     * call uses start id 1.
     */
    private void start(String action, String filename, boolean onlyIfChanged) {
        controller.withIntent(new Intent(action)
                .putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename)
                .putExtra("com.branenia.justianbieberoffline.extra.ONLY_IF_CHANGED", onlyIfChanged)).startCommand(0, 1);
    }

    @Test
    public void saveCacheWritesTheCurrentCacheUnlessItIsUnchanged() throws IOException {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.SAVED");
        // A change since the service was created, so the first save below has something new to
        // write.
        controller.get().setItemStatus(URL, CacheItem.Status.DOWNLOADED);

        start("com.branenia.justianbieberoffline.AudioCache.action.SAVE_CACHE", "saved", false);
        // The saver must go to the foreground under the cache notification id, and its file must
        // read back with the DOWNLOADED item.
        AudioCacheSaver saver = runNextStartedService(AudioCacheSaver.class);

        assertEquals(R.id.audio_cache_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.read(app, "saved").getItem(URL).status);
        assertEquals(1, broadcasts.size());
        assertEquals("saved", broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME"));
        // Nothing has changed since the last save, so with only-if-changed set, no saver is
        // started at all.
        start("com.branenia.justianbieberoffline.AudioCache.action.SAVE_CACHE", "saved", true);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSelectedCacheIsLoadedFromItsFileInANewProcess() {
        AudioCacheService service = controller.get();
        // Selecting a cache starts a loader for it. Running that loader first makes "library" the
        // cache that the items below are added to.
        service.selectCache("library", false);
        runNextStartedService(AudioCacheLoader.class);
        service.cacheMap.setFileName(URL, "song.mp3");
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);
        String path = service.getItemPath(URL);
        // The empty file name saves the current cache, here "library", which is the file that the
        // rebuilt service reads back below.
        start("com.branenia.justianbieberoffline.AudioCache.action.SAVE_CACHE", "", false);
        runNextStartedService(AudioCacheSaver.class);
        controller.destroy();

        // After newProcess the service is built again, so the item can come back only through the
        // "library" file written above.
        newProcess();
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.LOADED");
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // The same selection now finds a file. The item must return with an identical path and
        // status, and the LOADED broadcast names the file.
        bound.selectCache("library", false);
        runNextStartedService(AudioCacheLoader.class);

        assertEquals(path, bound.getItemPath(URL));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(URL).status);
        assertEquals(1, broadcasts.size());
        assertEquals("library", broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME"));
    }

    @Test
    public void loadingAMissingOrUnreadableCacheFileBroadcastsError() throws IOException {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR", "com.branenia.justianbieberoffline.AudioCache.broadcast.LOADED");
        // A file that exists but holds text that is not a cache. It sits beside "missing", which
        // is never written.
        OutputStream out = app.openFileOutput("unreadable", Context.MODE_PRIVATE);
        out.write("not a cache".getBytes("UTF-8"));
        out.close();

        // Both loads must fail with ERROR, and neither may broadcast LOADED, since exactly two
        // broadcasts arrive.
        start("com.branenia.justianbieberoffline.AudioCache.action.LOAD_CACHE", "missing", false);
        runNextStartedService(AudioCacheLoader.class);
        start("com.branenia.justianbieberoffline.AudioCache.action.LOAD_CACHE", "unreadable", false);
        runNextStartedService(AudioCacheLoader.class);

        assertEquals(2, broadcasts.size());
        assertEquals("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR", broadcasts.get(1).getAction());
    }

    @Test
    public void mergingAnOldCacheAddsItsItemsAndDeletesItsFile() throws IOException {
        runAsyncTasksAtOnce();
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.LOADED");
        // The old map is built directly with the cache capacity and written with the saver's
        // static write, without going through the service.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.cacheCapacity(), null);
        old.setStatus("http://host/old.mp3", CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.write(app, "old", old);
        AudioCacheService service = controller.get();
        service.setItemStatus(URL, CacheItem.Status.DOWNLOADED);

        // With MERGE_AND_DELETE, the old item joins the current map and the current item stays.
        // The old file is deleted, a notfound_old flag is set in the service's preferences, and no
        // map for "old" remains.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra("com.branenia.justianbieberoffline.extra.FILENAME", "old")
                .putExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", true));

        assertTrue(service.hasItem("http://host/old.mp3"));
        assertTrue(service.hasItem(URL));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
        assertNull(AudioCacheService.getCacheMap("old"));
        assertEquals(1, broadcasts.size());
        assertEquals("old", broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME"));
    }
}
