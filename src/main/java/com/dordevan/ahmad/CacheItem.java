/*
 * A plain mutable record of one URI's download state, file path, size and pin, with copy used to
 * hand out snapshots.
 */
package com.dordevan.ahmad;

// What the audio cache keeps for one URI
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public ItemState state = ItemState.READY;
    public String path = ""; // Local file, empty until a download is queued
    public int size;
    public boolean pinned; // A pinned item is never dropped to keep the cache within its size

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy; AudioCacheMap returns these, so callers cannot change its stored items.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.path = path;
        item.size = size;
        item.pinned = pinned;
        return item;
    }
}
