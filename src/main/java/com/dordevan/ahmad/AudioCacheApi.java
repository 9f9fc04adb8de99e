/*
 * Declares what a bound client can do with the audio cache, always keyed by the item's URI string.
 * It can read an item's state, path and file name, set its size, state and pin, and start, request
 * or delete a download. Status changes come back through the single StatusListener a client
 * registers.
 */
package com.dordevan.ahmad;

import android.app.PendingIntent;

// What a bound client can ask of the audio cache; AudioCacheService implements it and
// LocalBinder hands it out.
public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.ItemState status);
    }

    CacheItem getItem(String fromUri);

    boolean hasItemInProgress(String fromUri);

    boolean isItemCached(String fromUri);

    void setItemPinned(String fromUri, boolean isPinned);

    String getItemPath(String fromUri);

    String getItemFilename(String fromUri);

    String getCacheDirectory();

    void setItemSize(String uri, int size);

    void setItemSizeAndState(String uri, int size, CacheItem.ItemState state);

    void setItemState(String uri, CacheItem.ItemState state);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean requestDownload(String fromUri);

    boolean delete(String fromUri);

    // The listener is told of every status change, after the STATUS_CHANGE broadcast
    void setStatusListener(StatusListener listener);
}
