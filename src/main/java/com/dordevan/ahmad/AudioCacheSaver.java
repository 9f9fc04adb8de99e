/*
 * Persists a registered cache list on a worker thread that runs as a foreground service. handle
 * looks the list up by name and passes it to write, which swaps the app file in through
 * AtomicFile. write then clears the not-found mark that AudioCacheLoader checks. AudioCacheUpdater
 * calls write directly for its own list.
 */
package com.dordevan.ahmad;

import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes the cache list registered under FILENAME to the app's file of that name, and answers
// SAVED or ERROR (no list registered, or writing failed), or CANCELLED
public class AudioCacheSaver extends BroadcastingIntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver", 1); // Started with startForegroundService
    }

    @Override
    Intent handle(Intent intent) {
        String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
        // A name with no registered list is answered with ERROR, and nothing is written.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if(cache != null) {
            try {
                write(this, filename, cache);
                return answer("SAVED", intent);
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return answer("ERROR", intent);
    }

    // Replaces the app file whole, so a failed write leaves the former list
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            cache.write(out);
            // finishWrite commits the new file, while failWrite discards it; the rethrow makes the
            // caller answer ERROR and skips clearing the mark.
            file.finishWrite(out);
        }
        catch(IOException e) {
            file.failWrite(out);
            throw e;
        }
        // A file written anew is no longer one that was merged away
        context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE)
                .edit().remove("notfound_" + filename).apply();
    }
}
