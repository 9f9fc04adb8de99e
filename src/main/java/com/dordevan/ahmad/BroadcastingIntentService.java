/*
 * Coordinates the worker thread and the main thread through the request field. onHandleIntent sets
 * it before calling the subclass's handle, and whichever of onHandleIntent and onDestroy clears it
 * first under the lock sends the only final answer. While working, subclasses may send extra
 * broadcasts with send and poll isCancelled to stop early.
 */
package com.dordevan.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// The base of FileDownloader and the audio cache saver, loader and updater: requests are handled
// one after another off the main thread, and each is answered through LocalBroadcastManager with
// one result broadcast carrying the request's own extras, or with CANCELLED when the service is
// destroyed before the work ends.
abstract class BroadcastingIntentService extends IntentService {
    private final String broadcastPrefix; // e.g. "com.example.player.FileDownloader.broadcast."
    private final int foregroundNotificationId; // 0 when not started with startForegroundService
    private volatile Intent request; // The request being handled; cleared once it is answered

    BroadcastingIntentService(String name, int foregroundNotificationId) {
        super(name);
        // For name "FileDownloader", an answer named "PROGRESS" gets the action
        // com.example.player.FileDownloader.broadcast.PROGRESS.
        broadcastPrefix = "com.example.player." + name + ".broadcast.";
        this.foregroundNotificationId = foregroundNotificationId;
    }

    // A service started with startForegroundService shows a notification on AudioCacheService's
    // channel while it works
    @Override
    public void onCreate() {
        super.onCreate();
        // startForeground does not accept id 0, so 0 is kept to mean no notification.
        if(foregroundNotificationId != 0) {
            startForeground(foregroundNotificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build());
        }
    }

    // Does the work and gives the result broadcast, made with answer()
    abstract Intent handle(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        // A null intent is dropped with no broadcast at all.
        if(intent == null)
            return;
        // Set before handle, so isCancelled stays false until onDestroy runs.
        request = intent;
        Intent result = handle(intent);
        synchronized (this) {
            // A cancelled request was already answered by onDestroy
            if(request == intent) {
                request = null;
                send(result);
            }
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if(request != null) {
                // Sent from the main thread while handle may still be running on the worker; the
                // worker's later answer is then dropped.
                send(answer("CANCELLED", request));
                request = null;
            }
        }
        super.onDestroy();
    }

    final boolean isCancelled(Intent intent) {
        // Compares identity: true once onDestroy has cleared the field, or while another request
        // is the current one.
        return request != intent;
    }

    // A broadcast of this service's: category DEFAULT and the request's extras
    final Intent answer(String name, Intent request) {
        Intent intent = new Intent(broadcastPrefix + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied only when present, so a request without extras gives a bare broadcast.
        if(request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    final void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
