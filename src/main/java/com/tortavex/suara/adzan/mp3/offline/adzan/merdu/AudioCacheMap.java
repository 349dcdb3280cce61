package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records keyed by URL. All access is synchronized, because the services use a map on
 * the main thread while the saver and the screens' sync task read it on worker threads. Every
 * change of a record's state or flag is reported to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** A shared placeholder that is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's records into this one; they win over this map's, since the other map
     * holds the newer changes.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Cached means the item holds a kept (pinned) file.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * The file path of a tracked key. Anything else is taken as a path already, which is how the
     * screens resolve a CacheItem.filePath.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : key;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /**
     * Returns a copy, so later changes do not show in it; an untracked key gives an empty item.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    public void setToggleState(String key, boolean pinned) {
        CacheItem.CacheState status;
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.pinned != pinned;
            item.pinned = pinned;
            status = item.status;
        }
        if (changed) {
            notifyChanged(key, status);
        }
    }

    public synchronized void setPath(String key, String path) {
        item(key).filePath = path;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * The audio cache folder, inside the app's external files folder, or its internal one when
     * there is no external storage.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() named after the URL's file name, prefixed with the URL's hash so
     * that equal names from different URLs do not collide.
     */
    public String makePath(String uri) {
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The records as JSON: {"url": {"status": "DOWNLOADED", "pinned": true, "path": "...", "progress": 0}}.
     */
    public synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject record = new JSONObject();
            record.put("status", item.status.name());
            record.put("pinned", item.pinned);
            if (item.filePath != null) {
                record.put("path", item.filePath);
            }
            record.put("progress", item.progress);
            json.put(entry.getKey(), record);
        }
        return json.toString();
    }

    public static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheState.valueOf(record.optString("status", "NONE"));
            item.pinned = record.optBoolean("pinned");
            item.filePath = record.has("path") ? record.getString("path") : null;
            item.progress = record.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem.CacheState status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
