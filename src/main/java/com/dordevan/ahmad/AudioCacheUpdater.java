/*
 * Records a finished download in a cache list on a foreground worker thread. It prefers the
 * registered live map, so status listeners and the service see the change, and otherwise uses a
 * map read from the file. Either way it writes that map back with AudioCacheSaver.write.
 */
package com.dordevan.ahmad;

import android.content.Intent;

import java.io.IOException;

// SET_DOWNLOADED: marks KEY downloaded at PATH, and pinned, in the cache list AUDIO_CACHE_FILENAME
// (the one registered under that name, or else its file) and writes that list's file. Answers
// SAVED with KEY, PATH and the request's extras, ERROR with KEY, or CANCELLED.
public class AudioCacheUpdater extends BroadcastingIntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", 2); // Started with startForegroundService
    }

    @Override
    Intent handle(Intent intent) {
        if("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.example.player.extra.KEY");
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // A missing file makes read throw FileNotFoundException, which is an IOException,
                // so the request is answered with ERROR.
                if(cache == null)
                    cache = AudioCacheLoader.read(this, filename);
                cache.setPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
                // Pinned before the state change, so the trim that follows setState cannot drop
                // the new item.
                cache.setPinned(key, true);
                cache.setState(key, CacheItem.ItemState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, cache);
                return answer("SAVED", intent);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return answer("ERROR", intent);
    }
}
