/*
 * Keeps one cache's CacheItems in an access-ordered LinkedHashMap, so eviction can walk from the
 * least recently used entry. Setters create missing items through item(). item(), read and
 * mergeFrom all end in evict, which removes entries first and only then deletes their files and
 * calls the eviction listener. Every method that touches items holds the map's lock, and both
 * listeners are called with that lock held. write and read share one binary layout.
 */
package com.branenia.justianbieberoffline;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache by key. Past its capacity, the least recently used item that is not kept
 * is dropped and its file deleted.
 */
public class AudioCacheMap {
    public interface EvictionListener {
        void onEvicted(String key, String path, boolean success);
    }

    /**
     * A shared empty map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile CacheControl.StatusCallback statusListener;
    volatile EvictionListener evictionListener;
    private final int capacity;

    /**
     * In access order: the least recently used item comes first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * @return the one folder where the cached audio lives
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public synchronized CacheItem getItem(String key) {
        // This get counts as a use; an unknown key yields a fresh empty item that is not added to
        // the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        // Marks the item as used through getName; an item without a file name counts as not
        // cached.
        return getName(key).length() > 0;
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    public synchronized String getPath(String key) {
        return pathOf(getName(key));
    }

    private String pathOf(String fileName) {
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    public void setStatus(String key, CacheItem.Status status) {
        setStatusAt(key, (int) (System.currentTimeMillis() / 1000), status);
    }

    public synchronized void setStatusAt(String key, int timestampSeconds, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        item.timestampSeconds = timestampSeconds;
        // Read once into a local so the volatile field cannot turn null between the check and the
        // call.
        CacheControl.StatusCallback listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setKept(String key, boolean kept) {
        item(key).kept = kept;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * @return a name from the URL's last path segment that no other item and no file in the folder
     * uses yet: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on
     */
    public synchronized String createFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String base = segment != null && segment.length() > 0 ? segment : "audio";
        int dot = base.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the stem: "song.mp3" splits into "song" and ".mp3", but
        // ".mp3" stays whole.
        String stem = dot > 0 ? base.substring(0, dot) : base;
        String extension = dot > 0 ? base.substring(dot) : "";
        String name = base;
        // Counts up from 1: with song.mp3 and song-1.mp3 taken, this returns song-2.mp3.
        for (int i = 1; isNameTaken(url, name); i++) {
            name = stem + "-" + i + extension;
        }
        return name;
    }

    private boolean isNameTaken(String url, String name) {
        if (new File(getDirectory(), name).exists()) return true;
        for (CacheItem item : items.values()) {
            // Only other URLs' items count here; a file already on disk counts no matter who owns
            // it.
            if (!item.key.equals(url) && name.equals(item.fileName)) return true;
        }
        return false;
    }

    /**
     * Adds the other map's items. Where both hold a key, the item with the later status time stays.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's items are copied under its lock, which is released before this map's
        // lock is taken, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);
                // Only a strictly later time wins: own 100 against incoming 120 is replaced, while
                // 120 against 120 keeps the own item.
                if (own == null || item.timestampSeconds > own.timestampSeconds) {
                    // The map stores a copy, so the two maps never share a mutable item; put also
                    // moves the entry to the recently used end.
                    CacheItem copy = new CacheItem(item.key);
                    copy.fileName = item.fileName;
                    copy.status = item.status;
                    copy.size = item.size;
                    copy.kept = item.kept;
                    copy.timestampSeconds = item.timestampSeconds;
                    items.put(copy.key, copy);
                }
            }
            evict(null);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // Layout: item count, then for each item the key, file name and status name as modified
        // UTF-8, then size, kept flag and time. Iteration keeps the use order, oldest first.
        data.writeInt(items.size());
        for (CacheItem item : items.values()) {
            data.writeUTF(item.key);
            data.writeUTF(item.fileName);
            data.writeUTF(item.status.name());
            data.writeInt(item.size);
            data.writeBoolean(item.kept);
            data.writeInt(item.timestampSeconds);
        }
        data.flush();
    }

    /**
     * Reads back what write wrote, least recently used first.
     *
     * @throws IllegalArgumentException for a status that is not a CacheItem.Status
     */
    public synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // Existing items stay. Each read key is put at the recently used end, so file order
        // becomes use order. A stream that ends early throws EOFException, and the items read so
        // far remain in the map.
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(data.readUTF());
            item.fileName = data.readUTF();
            item.status = CacheItem.Status.valueOf(data.readUTF());
            item.size = data.readInt();
            item.kept = data.readBoolean();
            item.timestampSeconds = data.readInt();
            items.put(item.key, item);
        }
        evict(null);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new item is exempt, so it cannot evict itself before the caller sets its fields.
            evict(item);
        }
        return item;
    }

    /**
     * Drops the least recently used items that are not kept, other than the one just added, until
     * the map is back within its capacity.
     */
    private void evict(CacheItem added) {
        List<CacheItem> evicted = new ArrayList<>();
        Iterator<CacheItem> iterator = items.values().iterator();
        // Ends when the size fits or all items have been visited, so kept items can hold the map
        // above capacity. Example: capacity 2 with A kept, then B, C and a new D; B and C are
        // removed.
        while (items.size() > capacity && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.kept && item != added) {
                iterator.remove();
                evicted.add(item);
            }
        }
        for (CacheItem item : evicted) {
            String path = pathOf(item.fileName);
            File file = new File(path);
            // Counts as gone when there was no file name, the file was already missing, or delete
            // succeeded.
            boolean gone = path.length() == 0 || !file.exists() || file.delete();
            EvictionListener listener = evictionListener;
            if (listener != null) listener.onEvicted(item.key, path, gone);
        }
    }
}
