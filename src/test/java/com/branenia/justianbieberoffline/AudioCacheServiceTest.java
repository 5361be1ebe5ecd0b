/*
 * Drives AudioCacheService under Robolectric through the CacheControl interface that a bound
 * client gets, and checks item state, status broadcasts, deletion on request and eviction once the
 * cache is full. Each test starts a fresh service with the START action, reaches it through its
 * binder and destroys it afterwards. A cached file is faked by naming an item in the service's
 * cacheMap and creating an empty file at the path the service then reports. Broadcast checks call
 * idle first, so pending work has run before the captured broadcasts are counted.
 */
package com.branenia.justianbieberoffline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioCacheServiceTest extends AndroidHostTest {
    /**
     * Kept so that a test can send further start commands to the same service instance, and so
     * that the instance can be destroyed after each test.
     */
    private ServiceController<AudioCacheService> controller;
    /**
     * The service as a bound client reaches it.
     */
    private CacheControl service;

    @Before
    @SuppressWarnings("unchecked")
    public void startService() {
        // Creates the service and sends it the START action as start id 1, so the notification
        // channel and the empty cache checked below already exist.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent("com.branenia.justianbieberoffline.AudioCache.action.START"))
                .create().startCommand(0, 1);
        // The binder's generic type is erased at run time, which makes this cast unchecked. Every
        // test then talks to the service only through the returned CacheControl.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /**
     * Gives url a cached file. The name is set straight on the map because getItemPath returns ""
     * until an item has a name. The empty file is then created at the path the service derives.
     * createNewFile must return true, so each name can be used only once per test.
     */
    private File cachedFile(String url, String fileName) throws IOException {
        controller.get().cacheMap.setFileName(url, fileName);
        File file = new File(service.getItemPath(url));
        // The cache folder may not exist yet on a fresh run, so it is made when missing.
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void startCreatesTheNotificationChannelAndAnEmptyCache() {
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertEquals("Audio downloads", channel.getName().toString());
        // A freshly started cache holds no items, and its folder is AudioCache under external
        // storage.
        assertFalse(service.hasItem("http://host/song.mp3"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath(), service.getCacheDirectory());
    }

    @Test
    public void boundClientSetsItemStateAndEachStatusChangeIsBroadcast() throws IOException {
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.STATUS_CHANGE");
        String url = "http://host/song.mp3";
        // Only the status setters broadcast. Of the four setters called here, QUEUED and ERROR
        // each send STATUS_CHANGE, while kept and size send nothing, which gives the two
        // broadcasts counted below. The timestamp 1234 is stored as given, in seconds.
        service.setItemStatusAt(url, 1234, CacheItem.Status.QUEUED);
        assertEquals(1234, service.getItem(url).timestampSeconds);
        service.setItemKept(url, true);
        service.setItemSize(url, 99);
        service.setItemStatus(url, CacheItem.Status.ERROR);
        assertTrue(service.hasItem(url));
        assertFalse(service.isCached(url));
        // The item exists but has no file name yet, so it is not cached and its path is the empty
        // string.
        assertEquals("", service.getItemPath(url));
        File file = cachedFile(url, "song.mp3");
        assertTrue(service.isCached(url));
        assertEquals("song.mp3", service.getItemName(url));
        assertEquals(file.getPath(), new File(service.getCacheDirectory(), "song.mp3").getPath());
        idle();

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertTrue(item.kept);
        assertEquals(99, item.size);
        // An unknown url yields an item with an empty key instead of null.
        assertEquals("", service.getItem("http://host/unknown.mp3").key);
        assertEquals(2, broadcasts.size());
        assertEquals("QUEUED", broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.STATUS"));
        assertEquals("ERROR", broadcasts.get(1).getStringExtra("com.branenia.justianbieberoffline.extra.STATUS"));
        assertEquals(url, broadcasts.get(1).getStringExtra("com.branenia.justianbieberoffline.extra.FILE"));
    }

    @Test
    public void deleteRemovesTheFileOfACachedUrlAndRefusesOthers() throws IOException {
        // Set before the DELETE command so that its work has finished by the time idle returns.
        runAsyncTasksAtOnce();
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.DELETED");
        String url = "http://host/song.mp3";
        File file = cachedFile(url, "song.mp3");
        service.setItemKept(url, true);
        // deleteItem refuses an empty url and a url that has no cached file. Neither call may send
        // DELETED, since only one broadcast is counted below.
        assertFalse(service.deleteItem(""));
        assertFalse(service.deleteItem("http://host/uncached.mp3"));

        // After the deletion, the file is gone, the item stays known but is reset to READY and
        // unkept, and one DELETED broadcast carries both the url and the removed path.
        controller.withIntent(new Intent("com.branenia.justianbieberoffline.AudioCache.action.DELETE")
                .putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", url)).startCommand(0, 2);
        idle();

        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertFalse(service.getItem(url).kept);
        assertEquals(1, broadcasts.size());
        assertEquals(url, broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI"));
        assertEquals(file.getPath(), broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH"));
    }

    @Test
    public void fillingTheCachePastItsCapacityEvictsTheOldestUnkeptItems() throws IOException {
        // ERROR is heard as well, because one of the evicted items can't lose its file.
        listen("com.branenia.justianbieberoffline.AudioCache.broadcast.DELETED", "com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR");
        // Marked kept before any other item exists, so it is the oldest entry and must still
        // survive eviction.
        service.setItemKept("http://host/kept.mp3", true);
        File oldest = cachedFile("http://host/0.mp3", "0.mp3");
        // a file that can't be deleted: a folder that is not empty
        File undeletable = cachedFile("http://host/1.mp3", "1.mp3");
        // Replaces the empty file with a folder that holds a subfolder, so deleting that path
        // fails.
        assertTrue(undeletable.delete() && new File(undeletable, "inside").mkdirs());
        // With a capacity of N, the map ends with N + 2 items: kept, 0, 1 and the N - 1 urls from
        // 2 to N. Two items must go. Since kept is skipped, the two oldest unkept items, 0 and 1,
        // are evicted, which brings the count back to N.
        for (int i = 2; i <= AudioCacheService.cacheCapacity(); i++) {
            service.setItemStatus("http://host/" + i + ".mp3", CacheItem.Status.READY);
        }
        idle();

        assertFalse(oldest.exists());
        assertFalse(service.hasItem("http://host/0.mp3"));
        // Item 1 leaves the map even though its folder could not be deleted. The failure shows up
        // only in the ERROR broadcast checked below.
        assertFalse(service.hasItem("http://host/1.mp3"));
        assertTrue(service.hasItem("http://host/kept.mp3"));
        assertTrue(service.hasItem("http://host/2.mp3"));
        // DELETED for item 0 comes before ERROR for item 1, which matches eviction from the oldest
        // item onward.
        assertEquals(2, broadcasts.size());
        assertEquals("com.branenia.justianbieberoffline.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertEquals(oldest.getPath(), broadcasts.get(0).getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH"));
        assertEquals("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR", broadcasts.get(1).getAction());
        assertEquals("Unable to delete " + undeletable.getPath(), broadcasts.get(1).getStringExtra("com.branenia.justianbieberoffline.extra.ERROR_MESSAGE"));
    }
}
