package com.mivorio.dev798759.app1026934;

import android.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries by cache key (a track's URL). A setter creates the entry it misses;
 * a change of state or pin is told to statusListener, which is how AudioCacheService learns that
 * the map needs saving. Saved in a cache file as JSON, one object per key.
 */
public class AudioCacheMap {

    public interface RemovalListener {
        void itemRemoved(String key, String filePath, boolean deleted);
    }

    /** Stands for "no map"; compared by identity, so no listener is ever set on it. */
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    /**
     * The folder of the downloaded files. A map has no Context, so AudioCacheService, which owns
     * the maps, sets this once when it is created.
     */
    static String cacheDirectory = "";

    // Read by the saver's thread while the service changes entries.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public RemovalListener removalListener;
    public AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** Takes in every entry of other, replacing this map's entry for the same key. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /** Whether the key's download is kept: pinned, with a file. */
    public boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned && item.filePath.length() > 0;
    }

    /** The key's entry, or a fresh empty one for a key that is not tracked. */
    public CacheItem getCacheItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setPinned(String key, boolean pinned) {
        CacheItem item = entry(key);
        if (item.pinned != pinned) {
            item.pinned = pinned;
            // Told like a state change, so that the pin is saved too.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, item.state);
            }
        }
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * The file of a tracked key. Callers also pass an entry's filePath, which is a path already
     * and comes back as it is. Never null.
     */
    public String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.filePath : (key != null ? key : "");
    }

    public void setFilePath(String key, String filePath) {
        entry(key).filePath = filePath;
    }

    /** A path in the cache folder, named after the URL's file, that no file and no entry has yet. */
    public String createFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(cacheDirectory, name);
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(cacheDirectory, i + "-" + name);
        }
        return file.getPath();
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes state, pin and path of each entry to file; a failed write leaves the old file. */
    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name())
                    .put("pinned", item.pinned).put("filePath", item.filePath));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            atomicFile.failWrite(out);
            throw e;
        }
    }

    /** Reads a map written by save; FileNotFoundException when there is no such file. */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject saved = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(saved.getString("state"));
            item.pinned = saved.getBoolean("pinned");
            item.filePath = saved.getString("filePath");
            map.items.put(key, item);
        }
        return map;
    }
}
