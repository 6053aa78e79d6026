/*
 * Keeps cache items in an access-ordered LinkedHashMap, so iteration runs from least to most
 * recently used. Each setter changes one item under the map's lock, creating it for a new key,
 * then calls evict outside the lock; evict drops items and deletes their files while the count
 * exceeds capacity. generateItemPathName picks free file paths in the cache folder. writeTo and
 * readFrom convert the map to and from a JSON array in iteration order, so the recency order
 * survives a round trip.
 */
package com.dordabex.ahmad;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * <b>AudioCacheMap</b> holds the cached audio files by their remote URI, in least recently used
 * order. Past its capacity it evicts the least recently used item of the lowest priority and
 * deletes its file. Its file form, read by the loader and the updater and written by the saver
 * and the updater, is a JSON array of the items.
 */
public class AudioCacheMap {

    /**
     * Called once a delete of an evicted item's existing file was tried, with the item's key, its
     * path and whether the delete succeeded.
     */
    public interface CacheEvictionListener {
        void onEvicted(String fileName, String path, boolean evicted);
    }

    public final static AudioCacheMap DEFAULT_CACHE_MAP =
            new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);

    CacheEvictionListener evictionListener;
    /**
     * Not set by the constructor; when present, setItemStatus calls it outside the lock for a new
     * key or a changed status.
     */
    CacheController.CacheStatusListener statusListener;

    /**
     * A count of items, not bytes.
     */
    private final int capacity;
    /**
     * With access order true, each get or put moves its key to the end; containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheEvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the item, or an empty one for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.builder();
    }

    public void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // A key not yet in the map counts as changed, so the listener also hears of each new
            // item.
            changed = (item == null) || (item.status != status);
            getOrAddItem(key).status = status;
        }
        if (changed && (statusListener != null)) {
            statusListener.onStatusChanged(key, status);
        }
        // The item just set can be evicted here: with capacity 2, A and B at priority 1, and a new
        // item C at the default priority 0, C is the one removed.
        evict();
    }

    public void setItemFlag(String key, boolean flag) {
        synchronized (this) {
            getOrAddItem(key).flag = flag;
        }
        evict();
    }

    public void setItemPriority(String key, int priority) {
        synchronized (this) {
            getOrAddItem(key).priority = priority;
        }
        evict();
    }

    public void setItemPriorityAndState(String key, int priority, CacheItem.CacheItemStatus status) {
        setItemPriority(key, priority);
        setItemStatus(key, status);
    }

    public void setItemPath(String key, String path) {
        synchronized (this) {
            getOrAddItem(key).path = path;
        }
        evict();
    }

    /**
     * Returns the full path of the item's file, or the empty string.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.path != null)) ? item.path : "";
    }

    public synchronized String getItemFileName(String key) {
        String path = getItemPath(key);
        return (path.length() > 0) ? new File(path).getName() : "";
    }

    /**
     * Returns true when the item's file is in the cache.
     */
    public synchronized boolean isLoaded(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.flag;
    }

    /**
     * The folder that the cached files go in.
     */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * Returns a path in the cache folder for the URI, keeping its file name, that no other item
     * uses.
     */
    public synchronized String generateItemPathName(String uri) {
        // Drops the query and fragment and keeps the last path segment: …/a/song.mp3?x=1 gives
        // song.mp3, and a URI ending in / gives audio.
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in .mp3, splits off no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getCachePath(), name).getAbsolutePath();
        // Paths held under the same URI don't count, so that URI's own item keeps its path;
        // otherwise song.mp3 becomes song-1.mp3, then song-2.mp3, until one is free.
        for (int i = 1; isPathUsed(path, uri); i++) {
            path = new File(getCachePath(), base + "-" + i + extension).getAbsolutePath();
        }
        return path;
    }

    private boolean isPathUsed(String path, String uri) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path) && !uri.equals(item.key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes in the items of the other map; they replace items under the same key.
     */
    public void merge(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                // The same item objects end up in both maps, and putAll makes each merged key the
                // most recently used.
                items.putAll(other.items);
            }
        }
        evict();
    }

    /**
     * Callers hold the lock, except readFrom, which fills a map no other thread has yet; adding
     * never evicts on its own.
     */
    private CacheItem getOrAddItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.builder();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    private void evict() {
        while (true) {
            CacheItem evicted = null;
            synchronized (this) {
                if (items.size() <= capacity) {
                    return;
                }
                // Strict less-than keeps the first of equal priorities, which in access order is
                // the least recently used.
                for (CacheItem item : items.values()) {
                    if ((evicted == null) || (item.priority < evicted.priority)) {
                        evicted = item;
                    }
                }
                items.remove(evicted.key);
            }
            // The listener is skipped when the item had no path or its file was already gone.
            if ((evicted.path != null) && (evicted.path.length() > 0)) {
                File file = new File(evicted.path);
                if (file.exists()) {
                    boolean deleted = file.delete();
                    if (evictionListener != null) {
                        evictionListener.onEvicted(evicted.key, evicted.path, deleted);
                    }
                }
            }
        }
    }

    /**
     * Writes the map in its file form.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("flag", item.flag)
                        .put("priority", item.priority));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map in its file form.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] data = new byte[(int) file.length()];
        try {
            in.readFully(data);
        } finally {
            in.close();
        }
        // Items are added without evict, so a file with more items than the default size loads
        // whole until the next setter trims it.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.getOrAddItem(json.getString("key"));
                item.path = json.getString("path");
                item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
                item.flag = json.getBoolean("flag");
                item.priority = json.getInt("priority");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
