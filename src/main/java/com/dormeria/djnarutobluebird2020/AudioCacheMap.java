package com.dormeria.djnarutobluebird2020;

import android.app.ActivityThread;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. Past the size given to the constructor the
 * least recently used item is dropped and its downloaded file deleted. The service reads it on
 * the main thread while the saver writes it out on a worker thread, hence the synchronized
 * methods.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String fromUri, String filePath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheContract.StatusListener statusListener;
    volatile CacheDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: reading or setting an item makes it the most recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                final String uri = eldest.getKey();
                final String path = eldest.getValue().path;
                if (eldest.getValue().downloaded && (path.length() > 0)) {
                    new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            CacheDeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(uri, path, isSuccess);
                            }
                        }
                    }).execute(path);
                }
                return true;
            }
        };
    }

    /** The item for uri, added when it is not tracked yet. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** The item for uri, or an empty one that is not added. */
    private CacheItem find(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** Moves the other map's items into this one; they replace items of the same URI. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    /** Where downloads go: a folder in the app's own files. */
    public String getDirectory() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "audio").getPath();
    }

    /** The path in the download folder that a download of uri is written to. */
    public String getTempPath(String uri) {
        // The hash keeps apart URIs that end in the same file name.
        String segment = Uri.parse(uri).getLastPathSegment();
        return new File(getDirectory(), Integer.toHexString(uri.hashCode())
                + ((segment != null) ? "_" + segment : "")).getPath();
    }

    public synchronized boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        return find(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        return find(uri).downloaded;
    }

    public synchronized String getPath(String uri) {
        return find(uri).path;
    }

    public synchronized String getFileName(String uri) {
        return new File(find(uri).path).getName();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return find(uri).status;
    }

    public synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    public synchronized void setFlag(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized void setValue(String uri, int value) {
        item(uri).value = value;
    }

    public synchronized void setValueWithStatus(String uri, int value, CacheItem.CacheStatus status) {
        item(uri).value = value;
        setStatus(uri, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            AudioCacheContract.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /** Writes the items, least recently used first, to a file in the app's storage. */
    void save(Context context, String fileName) throws IOException {
        JSONArray list = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    list.put(new JSONObject().put("uri", e.getKey()).put("value", item.value)
                            .put("downloaded", item.downloaded).put("status", item.status.name())
                            .put("path", item.path));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(list.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a file that save wrote; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        JSONArray list;
        try (InputStream in = context.openFileInput(fileName)) {
            list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.value = json.getInt("value");
            item.downloaded = json.getBoolean("downloaded");
            item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
            item.path = json.getString("path");
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }
}
