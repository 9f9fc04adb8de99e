/*
 * Keeps an in-memory map of audio cache entries keyed by URI and drives separate services that
 * download files, load and save cache files, and update other cache files, reacting to each one's
 * local broadcasts. Requests arrive as start intents in onStartCommand or as calls through the
 * bound AudioCacheApi. download puts the service in the foreground and counts one active download
 * per call, and each finished, cancelled or failed download lowers that count in
 * onDownloadFinished; at zero the cache is saved if changed and the notification is removed.
 * loadingFilename, savingFilename and pendingLoadFilename tie loader and saver results to the
 * requests that started them. The static caches map shares opened AudioCacheMap instances by cache
 * filename, and results reach clients as local broadcasts.
 */
package com.dordevan.ahmad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// This is a foreground service that keeps the audio cache in memory and saves it when requested
// or when the service is being stopped


public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Obtained in onCreate; every receiver registration and every outgoing broadcast goes through
     * it, so nothing that broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The map currently served. switchCache and mergeAndDelete replace it and onDestroy sets it to
     * null, which is why the API methods below check it for null before use.
     */
    AudioCacheMap cache; // The audio cache
    /**
     * Cache file the current map belongs to. Downloader broadcasts are compared with it to tell
     * downloads of this file from those of another file, and SAVE_CACHE and LOAD_CACHE fall back
     * to it when no filename is given.
     */
    String currentFilename = "";

    /**
     * Empty while no load is running. loadFile refuses to start a second loader for the same name,
     * and loader results for any other name are dropped.
     */
    private String loadingFilename; // Filename being loaded
    /**
     * Empty while no save is running. startSaver refuses a second save of the same name, and saver
     * results for any other name are dropped.
     */
    private String savingFilename; // Filename being saved
    /**
     * Non-empty only when a load should follow the running save; the saver receiver starts it once
     * any save result arrives.
     */
    private String pendingLoadFilename = ""; // Filename that needs to be loaded after saving the current file
    /**
     * Compared with lastSavedTime in hasUnsavedChanges; both hold System.currentTimeMillis values.
     */
    private long lastChangeTime; // Date and time of last change made to the cache
    private long lastSavedTime; // Date and time of last cache save

    /**
     * Becomes null again whenever it empties, so isPending checks for null before looking up a
     * URI.
     */
    private Set<String> pendingDownloads; // FROM_URI of pending downloads
    /**
     * Raised in showForegroundNotification, lowered in onDownloadFinished and clamped at zero;
     * reaching zero ends foreground mode.
     */
    private int activeDownloads; // Number of active downloads
    private NotificationManager notificationManager; // For showing download progress in a notification
    /**
     * Built lazily and reused, so progress updates only change its text and progress bar before
     * rebuilding.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver; // For receiving broadcasts from FileDownloader
    private AudioCacheSaverReceiver saverReceiver; // For receiving broadcasts from AudioCacheSaver
    private AudioCacheLoaderReceiver loaderReceiver; // For receiving broadcasts from AudioCacheLoader
    private AudioCacheUpdaterReceiver updaterReceiver; // For receiving broadcasts from AudioCacheUpdater
    /**
     * Static, so opened maps stay reachable by cache filename across service instances; created
     * lazily in registerCache as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set through setStatusListener; statusChangeListener calls it after sending the status
     * broadcast.
     */
    private StatusListener listener; // Status listener

    /**
     * Reacts to FileDownloader broadcasts. Events of the current cache file change item states
     * directly; events of another file reach the current map only when it already holds that URI
     * in progress, and a finished one is also handed to startUpdater for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // A download counts as merged when its broadcast names no cache file or one other than
            // currentFilename. Example: currentFilename "a.cache" and extra "b.cache" give true,
            // while "a.cache" gives false.
            boolean isMergedDownload = cacheFilename == null || !cacheFilename.equals(currentFilename);
            if("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                // Empty or missing URIs are ignored, and merged downloads only touch entries this
                // map already marks as in progress.
                if(uri != null && uri.length() > 0 && (!isMergedDownload || cache.isInProgress(uri))) {
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    // Triggered when a file download is starting
                    cache.setState(uri, CacheItem.ItemState.DOWNLOADING);
                    // Also tracks downloads started elsewhere, so their later finish, cancel or
                    // error lowers the active count here.
                    addPendingDownload(uri);

                    // Broadcast download progress
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Read before removePendingDownload below clears the URI; only downloads of
                    // the current file or ones tracked here take part in the active count.
                    boolean isActiveDownload = !isMergedDownload || isPending(uri);

                    if (!isMergedDownload || cache.isInProgress(uri)) {
                        // Triggered when a file download has finished

                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                        // Assure that the downloaded file will be kept in cache
                        cache.setPinned(uri, true);

                        // Set status to "Downloaded"
                        cache.setState(uri, CacheItem.ItemState.DOWNLOADED);

                        // AUTOPLAY and AUTOPLAY_INTENT are the extras download put into the
                        // downloader intent.
                        boolean shouldAutoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        if (shouldAutoplay) {
                            // Launch requested intent

                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            // A cancelled PendingIntent is ignored; the rest of the completion
                            // handling still runs.
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }

                        // Remove download from pending
                        removePendingDownload(uri);

                        // Broadcast download completion
                        broadcastDownloaded(uri, path);

                        // Also save cache file, if previously changed, and only now requested after download
                        if(isActiveDownload)
                            onDownloadFinished();
                    }

                    // Runs even when the block above already updated this map, so the other cache
                    // file records the download too. startUpdater does nothing if the cache
                    // filename, URI or path is missing or empty.
                    if(isMergedDownload) {
                        // The download belongs to another cache file, so update that cache file
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        startUpdater(cacheFilename, uri, path, intent);
                    }
                }
            }

            if("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (!isMergedDownload || cache.isInProgress(uri))) {
                    // Both default to 0 when the downloader omits them.
                    long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.example.player.extra.TO_PATH");

                    // Shows just the last path segment, e.g. "song.mp3" for "/data/a/song.mp3".
                    String fileName = path != null ? fileNameOf(path) : "";

                    // Byte counts are narrowed to int for setProgress, and the shared builder
                    // keeps title, icon and ongoing flag from getNotificationBuilder.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (!isMergedDownload || cache.isInProgress(uri))) {
                    // The state changes only for current-file downloads or entries already in
                    // progress, the same rule as DOWNLOADING.
                    cache.setState(uri, CacheItem.ItemState.CANCELLED);
                }
                // Only downloads started or tracked by this instance reduce the active count, also
                // when their cache file is no longer current; others just get their state updated.
                if(uri != null && uri.length() > 0 && (!isMergedDownload || isPending(uri))) {
                    // Remove pending downloads of remaining files count
                    removePendingDownload(uri);

                    onDownloadFinished();
                }
            }

            if("com.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if(uri != null && uri.length() > 0 && (!isMergedDownload || cache.isInProgress(uri))) {
                    cache.setState(uri, CacheItem.ItemState.ERROR);
                    // A non-empty message goes out under the FILE extra; without one,
                    // broadcastError sends FILE as an empty string.
                    String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0) {
                        // Broadcast error
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.player.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // Broadcast generic error
                        broadcastError();
                    }
                }

                // Same rule as for CANCELLED: only current-file or tracked downloads lower the
                // active count.
                if(uri != null && uri.length() > 0 && (!isMergedDownload || isPending(uri))) {
                    // Remove pending downloads of remaining files count
                    removePendingDownload(uri);

                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Each action first drops results whose filename differs from savingFilename, so stale or
     * foreign saver broadcasts change nothing. After any accepted result savingFilename is cleared
     * and a queued pendingLoadFilename load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename == null || !filename.equals(savingFilename))
                    return;
                // Saving was successful
                updateLastSavedTime();

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.example.player.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.example.player.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);

                // Clearing it lets startSaver accept this same filename again.
                savingFilename = "";
                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadFile(pendingLoadFilename);
                    // loadFile clears pendingLoadFilename itself when it starts; this reset also
                    // covers the case where loadFile skips because that file is already loading.
                    pendingLoadFilename = "";
                }
            }

            if("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename == null || !filename.equals(savingFilename))
                    return;
                // Saving was cancelled
                broadcastCancelled(filename);
                savingFilename = "";
                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadFile(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }

            if("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename))
                    return;

                // Saving was unsuccessful
                broadcastError();
                savingFilename = "";
                if(pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                    loadFile(pendingLoadFilename);
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Loads flagged MERGE_AND_DELETE fold another cache file
     * into the current map; plain loads are accepted only for the name in loadingFilename and
     * switch the service to that map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    // Merge loads are not checked against loadingFilename. If mergeAndDelete
                    // returns false, for example when the file is the current one or no map is
                    // registered under it, nothing is broadcast.
                    if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                        if(mergeAndDelete(filename)) {
                            updateLastChangeTime();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // With force set, entries of the current in-memory map are merged into the
                        // loaded one. loadingFilename is only cleared further down, so the loadFile
                        // call inside switchCache is skipped.
                        switchCache(filename, true);

                        // A load for the name queued behind a save has now happened, so the queue
                        // entry is dropped.
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        // Marks the switched map as changed so that the next saveIfChanged writes
                        // it, including any entries merged in.
                        updateLastChangeTime();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // A missing filename never matches loadingFilename, so such broadcasts are
                // dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                // For a merge load the file is only flagged through markNotFound; no error
                // broadcast is sent and loadingFilename is untouched.
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // Just mark file as not found, to prevent trying to reopen
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if(intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false)) {
                    // Errors of merge loads are dropped without a broadcast.
                    ;
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, where the KEY extra carries the URI. Only URIs still
     * tracked as pending lower the active count here; others just get a DOWNLOADED broadcast on
     * success.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");

                    if(intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false)) {
                        // Launch requested intent

                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }

                    // A merged download is still pending here when the downloader receiver skipped
                    // its completion because this map did not hold the URI in progress; the
                    // updater result then finishes it. If that receiver already finished it, only
                    // the broadcast below is sent.
                    if(isPending(uri)) {
                        // Remove download from pending
                        removePendingDownload(uri);

                        // Broadcast download completion
                        broadcastDownloaded(uri, path);

                        // Also save cache file, if previously changed, and only now requested after download
                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        // Remove pending downloads of remaining files count
                        removePendingDownload(uri);

                        onDownloadFinished();
                    }
                }
            } else if("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    if(isPending(uri)) {
                        // Remove pending downloads of remaining files count
                        removePendingDownload(uri);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Called by AudioCacheMap when it removes an entry; isFileDeleted chooses between a DELETED
     * broadcast and an error carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.RemovalCallback cacheRemovalListener = new AudioCacheMap.RemovalCallback() {
        @Override
        public void onRemoved(String url, String filename, boolean isFileDeleted) {
            if(isFileDeleted)
                broadcastDeleted(url, filename);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filename));
        }
    };

    /**
     * Attached to every map the service adopts. Each status change marks the cache as changed, so
     * a later saveIfChanged writes it, and is sent as a STATUS_CHANGE broadcast before reaching
     * the client listener.
     */
    private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.ItemState status) {
            updateLastChangeTime();
            Intent intent = new Intent();
            intent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.player.extra.STATUS", status.name());
            intent.putExtra("com.example.player.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };



    /**
     * Every call counts as one active download until onDownloadFinished brings the count back
     * down; download calls it itself when the request ends up not starting one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        // Repeated calls reuse the same notification id, so the shown notification is replaced
        // rather than added.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void updateLastChangeTime() {
        // Wall-clock milliseconds; a change and a save within the same millisecond leave
        // hasUnsavedChanges false.
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Starts AudioCacheUpdater so the named cache file records uri as downloaded at path. All
     * three strings must be non-empty, otherwise nothing starts.
     */
    private void startUpdater(String audioCacheFilename, String uri, String path, Intent intent) {
        if(audioCacheFilename != null && !audioCacheFilename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null) {
                // Copies every extra of the downloader broadcast, such as AUTOPLAY and
                // AUTOPLAY_INTENT, so the updater can pass them back in its SAVED broadcast.
                updaterIntent.putExtras(intent.getExtras());
            }
            // Set after putExtras so these values override any copied ones under the same keys.
            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("com.example.player.extra.KEY", uri);
            updaterIntent.putExtra("com.example.player.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null cache unregisters the filename; a null or empty filename is ignored.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            // Keep a record of the opened cache
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Writes "notfound_" plus the filename as true into preferences named after this class's
     * simple name, e.g. key "notfound_b.cache". apply commits asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        // Just mark file as not found, to prevent trying to reopen
        if(filename != null && filename.length() > 0) {
            SharedPreferences cacheSharedPref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(cacheSharedPref != null) {
                SharedPreferences.Editor cacheSharedPrefEditor = cacheSharedPref.edit();
                if(cacheSharedPrefEditor != null) {
                    cacheSharedPrefEditor.putBoolean("notfound_" + filename, true);
                    cacheSharedPrefEditor.apply();
                }
            }
        }
    }

    public AudioCacheService() {
        super();
        // Gives cache a value before onCreate runs; the status listener is attached only in
        // onCreate.
        cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" matches the one
        // getNotificationBuilder uses.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing map or the EMPTY_CACHE value is replaced by a fresh map so the listener below
        // is never attached to EMPTY_CACHE.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);
        }
        // Without this, item state changes would neither mark the cache as changed nor be
        // broadcast.
        cache.statusListener = statusChangeListener;

        // Use broadcasts to monitor download progress and completion

        if(downloaderReceiver == null) {
            IntentFilter downloaderReceiverFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            downloaderReceiverFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            downloaderReceiverFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            downloaderReceiverFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            downloaderReceiverFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            downloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderReceiverFilter);
        }

        if(saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
            // Starts with no save in progress, so startSaver's duplicate check does not compare
            // against null.
            savingFilename = "";
        }

        if(loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
            loadingFilename = "";
        }

        if(updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save so no late broadcast changes state while the
        // service tears down.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache changes to disk before exiting
        saveIfChanged();

        // The map may stay reachable through the static caches map, so its callbacks are detached
        // from this destroyed service.
        if(cache != null) {
            cache.statusListener = null;
            cache.removalCallback = null;
        }
        cache = null;


        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action decides the work; actions not listed below do nothing, and the service is
        // still not restarted if killed.
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            // Nothing to do besides starting the service
        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // If both the extra and currentFilename are empty, save does nothing because
                // startSaver rejects empty names.
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : "";
            }

            boolean changedOnly = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save starts only when a change is newer than the last
            // successful save.
            if(!changedOnly || hasUnsavedChanges()) {
                save(filename);
            }
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = currentFilename != null && currentFilename.length() > 0 ? currentFilename : "";
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM")) {
            // Not handled
        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            // download puts the service in the foreground before checking its input.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY: after being killed the system does not recreate the service to
        // redeliver these intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Do not stop service just because there are no clients

        return true;
    }

    // AudioCacheApi

    final void save(String filename) {
        // Saves the map that is current at call time; a save of a name already being saved is
        // ignored.
        startSaver(filename, cache);
    }

    @Override
    public final void setItemSize(String uri, int size) {
        if(cache != null)
            cache.setSize(uri, size);
    }

    @Override
    public final void setItemSizeAndState(String uri, int size, CacheItem.ItemState state) {
        if(cache != null)
            cache.setSizeAndState(uri, size, state);
    }

    @Override
    public final void setItemState(String uri, CacheItem.ItemState state) {
        if(cache != null)
            cache.setState(uri, state);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes filename the current cache. Without a registered map, a fresh empty one is registered
     * and a load started, skipped when that name is already loading; otherwise the registered map
     * is adopted with this service's callbacks and, with force, the current entries are merged
     * into it. currentFilename changes in both cases.
     */
    final void switchCache(String filename, boolean force) {
        AudioCacheMap switchedCache = getCache(filename);
        if(switchedCache == null) {
            // Cache was either not found, or not existing
            cache = new AudioCacheMap(defaultCacheSize(), cacheRemovalListener);
            cache.statusListener = statusChangeListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else {
            switchedCache.removalCallback = cacheRemovalListener;
            switchedCache.statusListener = statusChangeListener;
            // The identity check avoids merging a map into itself when the registered map is
            // already current.
            if(force && cache != null && switchedCache != cache) {
                switchedCache.mergeFrom(cache);
            }
            cache = switchedCache;
        }
        currentFilename = filename;
    }

    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already being downloaded counts as success and does not raise the active count
        // again.
        if(isPending(fromUri)) {
            return true;
        }

        // Put downloader in foreground
        Notification downloaderForegroundNotification = getNotificationBuilder().setContentText("").build();
        // Counted before any checks; each early return below calls onDownloadFinished to balance
        // it, while a started download is balanced by its later downloader or updater broadcast.
        showForegroundNotification(downloaderForegroundNotification);


        if(cache != null && fromUri != null && fromUri.length() > 0) {
            // The cached entry is reused only when overwrite is false and its file still exists on
            // disk; otherwise the URI is downloaded again.
            if(!overwrite && cache.isCached(fromUri)) {
                // No overwrite: file with same URI is already downloaded
                String alreadyCachedPath = cache.getPath(fromUri);
                File alreadyCachedFile = new File(alreadyCachedPath);
                if(alreadyCachedFile.exists()) {
                    cache.setState(fromUri, CacheItem.ItemState.READY);

                    // Broadcast that a local filename is already in cache
                    broadcastAlreadyInCache(fromUri, alreadyCachedPath);

                    // Has already been downloaded, so this request is a success
                    onDownloadFinished();
                    return true;
                }
            }

            // Offline requests fall through to onDownloadFinished and return false.
            if(NetworkChecker.isOnline()) {
                // Set status to "Queued"
                cache.setState(fromUri, CacheItem.ItemState.QUEUED);

                // Download audio file from the internet

                // Make sure the Directory exists
                File directory = new File(cache.getDirectory());
                // The result of mkdirs is not checked; an existing directory is fine.
                directory.mkdirs();

                // Add new file path into cache map
                String localPath = cache.createFilePath(fromUri);
                // The path is recorded before the downloader starts, so getItemPath already
                // returns it while the download runs.
                cache.setPath(fromUri, localPath);

                // Start file downloading to cache
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.player.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.player.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                // Lets the receivers tell later whether this download belongs to the cache that is
                // current when it finishes.
                downloaderIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderIntent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null)
                    downloaderIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite argument only decides whether the cached copy above is reused; the
                // downloader is always told false.
                downloaderIntent.putExtra("com.example.player.extra.OVERWRITE", false);

                // Tells the downloader that text/html responses are not acceptable as audio.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderIntent);

                // Track the pending download
                addPendingDownload(fromUri);

                return true;
            }
        }
        // Reached for a null cache, an empty URI or no network connection.
        onDownloadFinished();
        return false;
    }

    @Override
    public final boolean requestDownload(String fromUri) {
        // No overwrite and no autoplay, so a cached file with an existing path is reported as
        // already in cache.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when the URI is not cached. It returns true once a cached entry is found, even
     * if it has no path.
     */
    @Override
    public final boolean delete(String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                // Delete audio file from disk

                final String path = cache.getPath(fromUri);
                // A cached entry without a path changes nothing but still counts as deleted.
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists()) {
                        // Delete local file if exists
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    // Unpinning lets the entry be removed by the map again, and
                                    // READY allows a new download.
                                    cache.setPinned(fromUri, false);

                                    cache.setState(fromUri, CacheItem.ItemState.READY);

                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else {
                        cache.setPinned(fromUri, false);

                        // Set status to let the audio file to be downloaded again
                        cache.setState(fromUri, CacheItem.ItemState.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // After onDestroy, callers get CacheItem.empty instead of null.
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItemInProgress(String fromUri) {
        boolean result = false;

        if(cache != null)
            result = cache.isInProgress(fromUri);

        return result;
    }

    @Override
    public final boolean isItemCached(String fromUri) {
        boolean result = false;

        if(cache != null)
            result = cache.isCached(fromUri);

        return result;
    }

    @Override
    public final void setItemPinned(String fromUri, boolean isPinned) {
        if(cache != null)
            cache.setPinned(fromUri, isPinned);
    }

    @Override
    public final String getItemPath(String fromUri) {
        String result = "";

        if(cache != null)
            result = cache.getPath(fromUri);

        return result;
    }

    @Override
    public final String getItemFilename(String fromUri) {
        String result = "";

        if(cache != null)
            result = cache.getFilename(fromUri);

        return result;
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public final String getCacheDirectory() {
        String result = "";

        if(cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }



    /**
     * Starts AudioCacheLoader unless the name is empty or already loading. loadingFilename is set
     * before startService, so a repeat request in between is ignored and the loader receiver
     * accepts only this name's results.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.player.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(loaderIntent);

            // The requested load is now running, so a queued request for the same name is dropped.
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Registers the map under filename before starting AudioCacheSaver, so getCache can find it by
     * that name. Requests with an empty name, a null map or a name already being saved are
     * ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename == null || filename.length() == 0 || cache == null || filename.equals(savingFilename))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("com.example.player.extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, saverIntent);
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty name or before any map has been registered.
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Folds the current map into the one loaded from mergeFilename, adopts that map as current and
     * registers it under currentFilename, then deletes the merged file, marks it not found and
     * drops its registration. Example: current "a", merge "b" leaves caches["a"] holding b's
     * entries plus a's, and no "b" entry. Returns false without changes if the name is current or
     * not registered.
     */
    private boolean mergeAndDelete(String mergeFilename) {
        boolean success = false;

        if (mergeFilename != null && mergeFilename.length() > 0 && !mergeFilename.equals(currentFilename)) {
            AudioCacheMap mergeCache = getCache(mergeFilename);
            if (mergeCache != null) {
                mergeCache.removalCallback = cacheRemovalListener;
                mergeCache.statusListener = statusChangeListener;
                if (mergeCache != cache && cache != null) {
                    mergeCache.mergeFrom(cache);
                }
                cache = mergeCache;
                registerCache(currentFilename, cache);

                // Delete the merged cache file
                File file = getFileStreamPath(mergeFilename);
                String cacheFilepath = file.getAbsolutePath();
                if (file.exists()) {
                    // Delete local file if exists
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // Nothing to do on completion
                        }
                    });
                    deleter.execute(cacheFilepath);
                }

                markNotFound(this, mergeFilename);

                // Remove cache from the list of opened caches
                caches.remove(mergeFilename);

                success = true;
            }
        }

        return success;
    }

    private void updateLastSavedTime() {
        lastSavedTime = System.currentTimeMillis();
    }

    private boolean hasUnsavedChanges() {
        // Was the cache modified since last saved?
        return lastChangeTime > lastSavedTime;
    }

    private void saveIfChanged() {
        // Saves under currentFilename, so nothing is written while it is empty.
        if(hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    private void broadcastAlreadyInCache(String fromUrl, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", fromUrl);
        intent.putExtra("com.example.player.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        // Broadcast that loading or saving was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    final void broadcastDeleted(String uri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.example.player.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.example.player.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastError() {
        // Broadcast a generic error
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is sent as an empty string for a generic error.
        errorIntent.putExtra("com.example.player.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        // Broadcast an error with its message
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.example.player.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastLoaded(String filename) {
        // Broadcast that we have loaded the cache list
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.example.player.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);

    }

    static int defaultCacheSize() {
        // Size given to every new AudioCacheMap created here.
        return 1024;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate; ongoing and only alerting once,
            // so progress updates stay silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String uri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // A set, so adding a URI twice keeps one entry.
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // False for a null URI or when nothing is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void removePendingDownload(String uri) {
        if(pendingDownloads != null ) {
            pendingDownloads.remove(uri);
            // Dropping the empty set keeps isPending's null check the only test needed.
            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    private void onDownloadFinished() {
        // Example: two active downloads go 2 then 1 then 0; only the step to 0 saves and leaves
        // foreground mode.
        activeDownloads--;
        if(activeDownloads <= 0) {
            // The clamp keeps extra calls from pushing the count below zero.
            activeDownloads = 0;
            saveIfChanged();
            // true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Cuts everything up to the last '/', or, only when there is none, the last '\'.
     * Example: "/data/a/song.mp3" gives "song.mp3", "C:\x\y.ogg" gives "y.ogg", and "track" stays
     * "track".
     */
    static String fileNameOf(String path) {
        String result = "";

        if(path != null) {
            result = path; // Default

            int slashIndex = result.lastIndexOf('/');
            // Backslash is only used when there is no forward slash, so "a\b/c" gives "c".
            if (slashIndex < 0)
                slashIndex = result.lastIndexOf('\\');
            if (slashIndex >= 0)
                result = result.substring(slashIndex + 1);
        }

        return result;
    }
}
