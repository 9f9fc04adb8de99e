/*
 * Turns the saved cache file into a live AudioCacheMap on the worker thread. handle checks a
 * preference flag first, read parses the file, and the map is registered only while the request is
 * still current. After a cancellation LOADED is still returned, but BroadcastingIntentService
 * drops it because onDestroy has already sent CANCELLED.
 */
package com.dordevan.ahmad;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Reads the app's file FILENAME into a new cache list, registers it with AudioCacheService and
// answers LOADED, FILE_NOT_FOUND (also for a file marked "notfound_<name>"), ERROR or CANCELLED
public class AudioCacheLoader extends BroadcastingIntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader", 0);
    }

    @Override
    Intent handle(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        try {
            // The flag lives in AudioCacheService's preferences, and AudioCacheSaver.write clears
            // it again after a successful write.
            if(getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE).getBoolean("notfound_" + filename, false))
                throw new FileNotFoundException(filename);
            AudioCacheMap cache = read(this, filename);
            if(!isCancelled(intent))
                AudioCacheService.registerCache(filename, cache);
            return answer("LOADED", intent);
        }
        catch(FileNotFoundException e) {
            return answer("FILE_NOT_FOUND", intent);
        }
        catch(IOException e) {
            e.printStackTrace();
            return answer("ERROR", intent);
        }
    }

    /**
     * Starts from an empty map of the default size with no removal callback, so items that trim
     * drops while reading are not reported to anyone.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try(FileInputStream in = new AtomicFile(context.getFileStreamPath(filename)).openRead()) {
            cache.read(in);
        }
        return cache;
    }
}
