/*
 * Keeps one CacheItem per URI in an access-ordered LinkedHashMap, guarded by the map's own lock,
 * and enforces the size limit through trim. Every setter first updates or creates the item under
 * the lock, then calls trim outside it, because trim deletes files and runs the removal callback.
 * setState and setSizeAndState also tell the status listener before trimming. read and write move
 * the whole list to and from a JSON array, and readers only ever get copies, so stored items
 * change only through this class.
 */
package com.dordevan.ahmad;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The audio cache list: a CacheItem per URI, at most maxSize of them, least recently used first.
// Its methods are synchronized, since the loader and the updater use a map off the main thread.
public class AudioCacheMap {
    public interface RemovalCallback {
        void onRemoved(String url, String filename, boolean isFileDeleted);
    }

    // Stands for "no cache"; AudioCacheService replaces it with a map of its own
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    volatile AudioCacheApi.StatusListener statusListener; // Told of every state change
    volatile RemovalCallback removalCallback; // Told of every item dropped to keep the size

    /**
     * Upper bound on the item count; pinned items still count toward it, so a map full of pinned
     * items can stay above it.
     */
    private final int maxSize;
    /**
     * Access order is on, so get and put move an entry to the end and iteration starts at the
     * least recently used; containsKey in isCached does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, RemovalCallback removalCallback) {
        this.maxSize = maxSize;
        this.removalCallback = removalCallback;
    }

    final synchronized boolean isInProgress(String uri) {
        CacheItem item = items.get(uri);
        // Only QUEUED and DOWNLOADING count as in progress; an unknown URI gives false.
        return item != null && (item.state == CacheItem.ItemState.QUEUED || item.state == CacheItem.ItemState.DOWNLOADING);
    }

    final synchronized boolean isCached(String uri) {
        return items.containsKey(uri);
    }

    final synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Hands out a copy, or a new READY item for an unknown URI, so the result is never null
        // and changing it leaves the map untouched.
        return item != null ? item.copy() : CacheItem.empty();
    }

    final synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    final String getFilename(String uri) {
        return AudioCacheService.fileNameOf(getPath(uri));
    }

    final void setPath(String uri, String path) {
        synchronized (this) {
            // obtain adds an item for an unknown URI, so a setter can push the map past maxSize;
            // the trim that follows then corrects it, possibly dropping another item.
            obtain(uri).path = path != null ? path : "";
        }
        trim();
    }

    final void setPinned(String uri, boolean isPinned) {
        synchronized (this) {
            obtain(uri).pinned = isPinned;
        }
        trim();
    }

    final void setSize(String uri, int size) {
        synchronized (this) {
            obtain(uri).size = size;
        }
        trim();
    }

    final void setState(String uri, CacheItem.ItemState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        stateChanged(uri, state);
    }

    final void setSizeAndState(String uri, int size, CacheItem.ItemState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.size = size;
            item.state = state;
        }
        stateChanged(uri, state);
    }

    // Where the audio files of the cache are kept
    final String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    // A path in the cache directory named after the URI's file; "name_1.mp3", "name_2.mp3"... when
    // another item or a file on disk already has it
    final synchronized String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.length() == 0)
            name = "audio";
        int dotIndex = name.lastIndexOf('.');
        String base = dotIndex > 0 ? name.substring(0, dotIndex) : name;
        String extension = dotIndex > 0 ? name.substring(dotIndex) : "";

        String ownPath = getPath(uri);
        String path = new File(getDirectory(), name).getAbsolutePath();
        // Example: with song.mp3 on disk and song_1.mp3 held by another item, i=1 gives
        // song_1.mp3, which is taken, then i=2 gives song_2.mp3, returned if free.
        for(int i = 1; new File(path).exists() || !path.equals(ownPath) && isTaken(path); i++)
            path = new File(getDirectory(), base + "_" + i + extension).getAbsolutePath();
        return path;
    }

    // Puts other's items into this map, replacing those with the same URI
    final void mergeFrom(AudioCacheMap other) {
        // The other map's snapshot is taken before this lock is acquired, so the two maps' locks
        // are never held at the same time.
        List<Map.Entry<String, CacheItem>> otherItems = other.entries();
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : otherItems)
                items.put(entry.getKey(), entry.getValue());
        }
        trim();
    }

    final void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for(Map.Entry<String, CacheItem> entry : entries()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("uri", entry.getKey())
                        .put("path", item.path)
                        .put("state", item.state.name())
                        .put("size", item.size)
                        .put("pinned", item.pinned));
            }
        }
        catch(JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    final void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Buffers the whole stream before parsing; the loop ends at end of stream (-1) and also if
        // a read returns 0.
        for(int count; (count = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, count);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            synchronized (this) {
                for(int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // A duplicate URI in the file reuses the same item, so its last entry wins. A
                    // missing uri or state, or an unknown state name, aborts with IOException and
                    // leaves the items read before it in the map.
                    CacheItem item = obtain(object.getString("uri"));
                    item.path = object.optString("path");
                    item.state = CacheItem.ItemState.valueOf(object.getString("state"));
                    item.size = object.optInt("size");
                    item.pinned = object.optBoolean("pinned");
                }
            }
        }
        catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        // Trims once after the whole list, so a file with more than maxSize entries keeps only its
        // last unpinned ones.
        trim();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        List<Map.Entry<String, CacheItem>> result = new ArrayList<>();
        for(Map.Entry<String, CacheItem> entry : items.entrySet())
            result.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        return result;
    }

    /**
     * Callers hold the lock. A path is taken when a file exists there or any item already records
     * it.
     */
    private boolean isTaken(String path) {
        if(new File(path).exists())
            return true;
        for(CacheItem item : items.values()) {
            if(path.equals(item.path))
                return true;
        }
        return false;
    }

    private void stateChanged(String uri, CacheItem.ItemState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if(listener != null)
            listener.onStatusChanged(uri, state);
        trim();
    }

    // Drops least recently used unpinned items, and their files, while there are more than maxSize
    private void trim() {
        while(true) {
            String uri = null;
            String path = null;
            // The lock covers only choosing and removing one entry; file deletion and the callback
            // run outside it, and the loop repeats until the size fits.
            synchronized (this) {
                if(items.size() <= maxSize)
                    return;
                Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
                while(iterator.hasNext() && uri == null) {
                    Map.Entry<String, CacheItem> entry = iterator.next();
                    // Example: maxSize 2 holding A (pinned) and B, then C is added. A is skipped
                    // as pinned and B is removed, leaving A and C. With maxSize 0, as in
                    // EMPTY_CACHE, every unpinned item goes as soon as trim runs.
                    if(!entry.getValue().pinned) {
                        uri = entry.getKey();
                        path = entry.getValue().path;
                        iterator.remove();
                    }
                }
            }
            if(uri == null)
                return; // Every item is pinned

            File file = new File(path);
            // Counts as deleted when there was no path or no file; otherwise it is the result of
            // File.delete.
            boolean isFileDeleted = path.length() == 0 || !file.exists() || file.delete();
            RemovalCallback callback = removalCallback;
            if(callback != null)
                callback.onRemoved(uri, path, isFileDeleted);
        }
    }
}
