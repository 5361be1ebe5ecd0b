/*
 * Tests AudioCacheMap with a capacity of three and a listener that records the key of each evicted
 * item. They cover least-recently-used eviction that passes over kept items, merging another map
 * by the later status time, and making file names from a URL's last path segment without reusing a
 * name taken in the map or on disk.
 */
package com.branenia.justianbieberoffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> evicted = new ArrayList<>();
    private final AudioCacheMap map = new AudioCacheMap(3, new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String key, String path, boolean success) {
            evicted.add(key);
        }
    });

    @Test
    public void evictsTheLeastRecentlyUsedItemThatIsNotKept() {
        map.setKept("kept", true);
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("b", CacheItem.Status.READY);
        // Reading a makes it more recent than b, so when c brings the count to four, b is the
        // least recently used item that is not kept.
        map.getItem("a");
        map.setStatus("c", CacheItem.Status.READY);
        assertEquals(Collections.singletonList("b"), evicted);

        map.setKept("a", true);
        map.setKept("c", true);
        map.setStatus("d", CacheItem.Status.READY);
        // Only d is not kept and it was just added, so nothing is evicted and the map holds four
        // items with a capacity of three.
        assertEquals(Collections.singletonList("b"), evicted);
        assertTrue(map.hasItem("kept") && map.hasItem("a") && map.hasItem("c") && map.hasItem("d"));
    }

    @Test
    public void mergeKeepsTheItemWithTheLaterStatusTime() {
        // The merge source has a null listener, and the test never evicts from it.
        AudioCacheMap other = new AudioCacheMap(3, null);
        map.setStatusAt("newer here", 200, CacheItem.Status.DOWNLOADED);
        other.setStatusAt("newer here", 100, CacheItem.Status.ERROR);
        map.setStatusAt("newer there", 100, CacheItem.Status.DOWNLOADED);
        other.setStatusAt("newer there", 200, CacheItem.Status.ERROR);
        other.setStatusAt("only there", 1, CacheItem.Status.QUEUED);

        // For each key, the item whose status time is later wins, 200 over 100 either way, and a
        // key only in other is added.
        map.mergeFrom(other);

        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("newer here").status);
        assertEquals(CacheItem.Status.ERROR, map.getItem("newer there").status);
        assertEquals(CacheItem.Status.QUEUED, map.getItem("only there").status);
        other.setStatus("only there", CacheItem.Status.ERROR);
        // The merged item is expected not to follow later changes made in other.
        assertEquals(CacheItem.Status.QUEUED, map.getItem("only there").status);
    }

    @Test
    public void fileNamesComeFromTheUrlAndAreNotTaken() throws IOException {
        // The query string is dropped and the last path segment becomes the name.
        assertEquals("song.mp3", map.createFileName("http://host/album/song.mp3?from=list"));
        map.setFileName("http://host/album/song.mp3", "song.mp3");
        assertEquals("song.mp3", map.createFileName("http://host/album/song.mp3"));
        // A name already held by another URL gets "-1" put before its extension.
        assertEquals("song-1.mp3", map.createFileName("http://other/song.mp3"));

        File folder = new File(map.getDirectory());
        assertTrue(folder.isDirectory() || folder.mkdirs());
        assertTrue(new File(folder, "tune").createNewFile());
        // A file already on disk also counts as taken, even for a name without an extension.
        assertEquals("tune-1", map.createFileName("http://host/tune"));
        // A URL whose only match is a stray file on disk is not reported as cached.
        assertFalse(map.isCached("http://host/tune"));
    }
}
