/*
 * Drives the audio cache service under Robolectric against a loopback HTTP server that serves a
 * good file, a 404, an HTML page and a body that stalls halfway. setUp starts the service. Each
 * request is then handed to onStartCommand, and the main looper is idled. The helper services it
 * starts (downloader, saver, loader, updater) are taken from the started-service queue and run
 * directly on the test thread. Results are checked through item state, files on disk and local
 * broadcasts recorded from setUp. The slowBody latch holds the stalled response open until a test
 * or tearDown releases it.
 */
package com.dordevan.ahmad;

import static com.dordevan.ahmad.TestSupport.idle;
import static com.dordevan.ahmad.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes from which the tests build the service's names, e.g. CACHE + "action." + "DOWNLOAD"
     * or EXTRA + "FROM_URI".
     */
    private static final String CACHE = "com.example.player.AudioCache.";
    private static final String EXTRA = "com.example.player.extra.";
    /**
     * The content is arbitrary: downloaded files are compared byte for byte against it, and the
     * slow endpoint sends it twice.
     */
    private static final byte[] AUDIO = "ID3 not really audio, but bytes all the same".getBytes();

    /**
     * The slow handler blocks on this after sending its first half. tearDown counts it down as
     * well, so a test that never releases it still lets the server stop.
     */
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private List<Intent> broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        // Recording begins before the service is built, so broadcasts sent during its start are
        // captured too; received() can only find these seven actions.
        broadcasts = TestSupport.recordLocalBroadcasts(app, CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.STATUS_CHANGE");

        // Port 0 lets the system pick a free loopback port, which url() reads back, so no test
        // depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg", AUDIO));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Declares a length of 2 * AUDIO.length but sends one copy and waits. A downloader
        // therefore sees partial progress and stays mid-transfer until slowBody is released.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO);
            body.flush();
            try {
                slowBody.await();
                body.write(AUDIO);
            }
            catch(InterruptedException | IOException e) {
                ;
            }
            exchange.close();
        });
        server.start();

        // startCommand(0, 1) uses start id 1; every later request goes through command() with
        // start id 2.
        service = Robolectric.buildService(AudioCacheService.class, cacheIntent("START")).create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        slowBody.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static Intent cacheIntent(String action) {
        return new Intent(CACHE + "action." + action);
    }

    /**
     * Calls the existing service instance directly, then idle() drains whatever it posted to the
     * main looper.
     */
    private void command(Intent intent) {
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    private void download(String uri) {
        command(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    // Android's part: the next service the app started, of the given class (others are passed over)
    private Intent nextStarted(Class<?> type) {
        // Each call consumes intents from the shadow's queue, so intents of other classes that are
        // skipped here are gone for any later call.
        for(Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if(intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private <T extends BroadcastingIntentService> void run(Class<T> type, Intent intent) {
        // onHandleIntent runs synchronously on the test thread, so its work is finished before
        // idle() delivers what it posted.
        Robolectric.buildService(type, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runNext(Class<? extends BroadcastingIntentService> type) {
        run(type, nextStarted(type));
    }

    /**
     * Keeps arrival order, so get(0) is the earliest broadcast of that kind.
     */
    private List<Intent> received(String broadcast) {
        List<Intent> result = new ArrayList<>();
        for(Intent intent : broadcasts) {
            if(intent.getAction().equals(CACHE + "broadcast." + broadcast))
                result.add(intent);
        }
        return result;
    }

    /**
     * Builds a standalone map of default size holding one entry, with a path made from the URI's
     * hash, for writing out as a saved list.
     */
    private AudioCacheMap cacheWith(String uri, CacheItem.ItemState state) {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        cache.setPath(uri, "/music/" + uri.hashCode() + ".mp3");
        cache.setState(uri, state);
        return cache;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndSendsAutoplay() throws Exception {
        String uri = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.switchCache("downloads", false);
        // The test later looks for the test.PLAY broadcast, showing the finished download fired
        // the autoplay PendingIntent.
        command(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The command only queues the item; nothing is fetched until the downloader runs.
        assertEquals(CacheItem.ItemState.QUEUED, service.getItem(uri).state);

        runNext(FileDownloader.class);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        // An item downloaded on request ends up pinned.
        assertTrue(item.pinned);
        assertEquals("song.mp3", service.getItemFilename(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(item.path, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
        runNext(AudioCacheSaver.class); // The last download ended: the changed list is saved
        assertEquals("downloads", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A second request for a downloaded URI fetches nothing. It reports ALREADY_IN_CACHE, sets
        // the state back to READY and stops the foreground state, since no work is left.
        download(uri);
        assertEquals(1, received("ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.ItemState.READY, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Overwrite fetches it again, beside the file it has
        command(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", true));
        runNext(FileDownloader.class);
        assertFalse(item.path.equals(service.getItemPath(uri)));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
    }

    @Test
    public void httpErrorAndRefusedMimeTypeGiveError() {
        // Each case pairs a path with text expected in the ERROR broadcast's FILE extra: the
        // status for the 404 and the refused content type for the HTML page.
        String[][] cases = {{"/missing.mp3", "HTTP 404"}, {"/page.mp3", "text/html"}};
        for(String[] failing : cases) {
            String uri = url(failing[0]);
            download(uri);
            runNext(FileDownloader.class);

            assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri).state);
            List<Intent> errors = received("ERROR");
            // Only the newest ERROR is checked, because the first case already left one in the
            // list.
            assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "FILE").contains(failing[1]));
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void failedDownloadForAListNoLongerCurrentEndsAndCanBeRequestedAgain() {
        String uri = url("/missing.mp3");
        service.switchCache("first", false);
        download(uri);
        service.switchCache("second", false);

        // The download was queued while "first" was current but finishes after the switch to
        // "second"; the service must still leave the foreground.
        runNext(FileDownloader.class);
        assertTrue(shadowOf(service).isForegroundStopped());
        download(uri);
        // nextStarted throws AssertionError if no downloader was started, so this line is the
        // assertion that the URI can be requested again.
        nextStarted(FileDownloader.class);
    }

    @Test
    public void downloaderDestroyedMidwayShowsProgressThenCancelsWithoutAFile() throws Exception {
        String uri = url("/slow.mp3");
        download(uri);
        Intent request = nextStarted(FileDownloader.class);
        // Built by hand so it can be destroyed while its own thread is still inside
        // onHandleIntent.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until the download notification shows progress above zero, which means the first
        // half of the slow body has arrived.
        idleUntil(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        // The notification's maximum is the Content-Length the slow handler declared: 2 *
        // AUDIO.length.
        assertEquals(2 * AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.ItemState.DOWNLOADING, service.getItem(uri).state);

        // Destroying before releasing the body makes the transfer end after the downloader is
        // gone. The expected outcome is CANCELLED, with no file, no .part file and no ERROR
        // broadcast.
        downloader.destroy();
        slowBody.countDown();
        // The wait is capped at ten seconds, so a stuck worker can't hang the test run.
        worker.join(10000);
        idle();

        assertEquals(CacheItem.ItemState.CANCELLED, service.getItem(uri).state);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
        assertTrue(received("ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyItCannot() throws Exception {
        String uri = url("/song.mp3");
        download(uri);
        runNext(FileDownloader.class);
        String path = service.getItemPath(uri);

        command(cacheIntent("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // Deletion completes asynchronously, so the test polls for the DELETED broadcast instead
        // of relying on one idle().
        idleUntil(() -> !received("DELETED").isEmpty());
        assertEquals(path, received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // The entry stays in the cache: it returns to READY and loses its pin, and only the file
        // is gone.
        assertEquals(CacheItem.ItemState.READY, service.getItem(uri).state);
        assertFalse(service.getItem(uri).pinned);

        // A folder with a file in it can't be deleted as a file
        File folder = new File(app.getCacheDir(), "busy");
        new File(folder, "inside").mkdirs();
        // Points an entry at a non-empty folder through service.cache directly, with no download.
        service.cache.setPath("http://host/busy", folder.getPath());
        // delete accepts the request and returns true; the failure arrives later as an ERROR
        // broadcast whose message names the folder.
        assertTrue(service.delete("http://host/busy"));
        idleUntil(() -> !received("ERROR").isEmpty());
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                received("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void boundClientReadsAndSetsItemsAndHearsStatusChanges() {
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(cacheIntent("START"))).getService();
        List<String> heard = new ArrayList<>();
        // Each call is recorded as "uri STATUS", to compare with the list's toString below.
        api.setStatusListener((uri, status) -> heard.add(uri + " " + status));

        assertFalse(api.isItemCached("http://host/a.mp3"));
        api.setItemSizeAndState("http://host/a.mp3", 42, CacheItem.ItemState.QUEUED);
        // The listener call and the STATUS_CHANGE broadcast are only seen after idle(), so both
        // are posted, not delivered during the setter.
        idle();

        assertTrue(api.isItemCached("http://host/a.mp3"));
        assertTrue(api.hasItemInProgress("http://host/a.mp3"));
        assertEquals(42, api.getItem("http://host/a.mp3").size);
        assertEquals("[http://host/a.mp3 QUEUED]", heard.toString());
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void cachePastItsSizeDropsTheLeastRecentlyUsedUnpinnedItemAndItsFile() throws Exception {
        File file = new File(app.getCacheDir(), "old.mp3");
        Files.write(file.toPath(), AUDIO);
        // Inserted first, so it is the oldest entry; only its pin keeps it from being evicted.
        service.setItemPinned("http://host/pinned.mp3", true);
        service.cache.setPath("http://host/old.mp3", file.getPath());
        // With pinned.mp3 and old.mp3 this loop brings the count to exactly the cache size. For a
        // size N that is 1 + 1 + (N - 2) = N entries.
        for(int i = 0; i < AudioCacheService.defaultCacheSize() - 2; i++)
            service.setItemSize("http://host/" + i + ".mp3", i);
        assertTrue(service.isItemCached("http://host/old.mp3"));

        // The N+1th entry pushes the map past its size. old.mp3 is the least recently used
        // unpinned entry, so it is dropped along with its file.
        service.setItemSize("http://host/one-more.mp3", 1);
        idle();

        assertFalse(service.isItemCached("http://host/old.mp3"));
        assertFalse(file.exists());
        assertTrue(service.isItemCached("http://host/pinned.mp3"));
        // Eviction is announced as a DELETED broadcast carrying the evicted URI.
        assertEquals("http://host/old.mp3", received("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void saveCacheWritesTheRegisteredListToItsFile() throws Exception {
        service.switchCache("saved", false);
        service.setItemState("http://host/a.mp3", CacheItem.ItemState.DOWNLOADED);
        command(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));

        runNext(AudioCacheSaver.class);

        assertEquals("saved", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reading the file back checks that the DOWNLOADED state survives the save.
        assertEquals(CacheItem.ItemState.DOWNLOADED, AudioCacheLoader.read(app, "saved").getItem("http://host/a.mp3").state);
    }

    @Test
    public void switchingCacheLoadsTheSavedListOrReportsAMissingOne() throws Exception {
        // Writes a list file directly, without the service, to be the list switched to.
        AudioCacheSaver.write(app, "saved", cacheWith("http://host/a.mp3", CacheItem.ItemState.DOWNLOADED));
        service.setItemState("http://host/held.mp3", CacheItem.ItemState.READY);

        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((LocalBinder<AudioCacheService>) service.onBind(cacheIntent("START"))).getService();
        bound.switchCache("saved", false);
        // switchCache starts the loader rather than reading at once. The loaded list then becomes
        // service.cache and is registered under its name, as getCache("saved") shows.
        runNext(AudioCacheLoader.class);

        assertEquals("saved", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem("http://host/a.mp3").state);
        assertEquals(AudioCacheService.getCache("saved"), service.cache);

        AudioCacheSaver.write(app, "other", cacheWith("http://host/b.mp3", CacheItem.ItemState.DOWNLOADED));
        // A LOAD_CACHE intent goes through the same loader as switchCache.
        command(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        runNext(AudioCacheLoader.class);
        assertEquals("other", received("LOADED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(AudioCacheService.getCache("other"), service.cache);
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem("http://host/b.mp3").state);

        bound.switchCache("missing", false);
        runNext(AudioCacheLoader.class);
        // No file named "missing" was written, so the loader gives exactly one ERROR broadcast.
        assertEquals(1, received("ERROR").size());
    }

    @Test
    public void loaderWithMergeAndDeleteFoldsTheListIntoTheCurrentOne() throws Exception {
        AudioCacheSaver.write(app, "other", cacheWith("http://host/other.mp3", CacheItem.ItemState.DOWNLOADED));
        service.switchCache("current", false);
        service.setItemState("http://host/mine.mp3", CacheItem.ItemState.READY);

        // With MERGE_AND_DELETE the loader copies the other list's entries into the current one,
        // deletes its file and sets a "notfound_" flag for that name in the service's preferences.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The file's removal is asynchronous, so the test polls for it.
        idleUntil(() -> !app.getFileStreamPath("other").exists());

        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(service.isItemCached("http://host/mine.mp3"));
        assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem("http://host/other.mp3").state);
        assertEquals(service.cache, AudioCacheService.getCache("current"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
        assertEquals("other", received("LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // Marked not found, it is not reopened even when a file of that name turns up
        try(FileOutputStream out = app.openFileOutput("other", 0)) {
            out.write("[]".getBytes());
        }
        // The loader's own FILE_NOT_FOUND broadcast is recorded from here on; reopening the
        // flagged name must give exactly one.
        List<Intent> notFound = TestSupport.recordLocalBroadcasts(app, "com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other"));
        assertEquals(1, notFound.size());
    }

    @Test
    public void downloadForAListNoLongerCurrentIsWrittenIntoThatListsFile() throws Exception {
        String uri = url("/song.mp3");
        service.switchCache("first", false);
        download(uri);
        service.switchCache("second", false);

        // The download was queued for "first". After the switch it does not enter the current
        // list, "second", and is instead handed to AudioCacheUpdater.
        runNext(FileDownloader.class);
        assertFalse(service.isItemCached(uri));
        runNext(AudioCacheUpdater.class);

        // The updater's effect is read straight from first's file: state, pin and the downloaded
        // file all persisted.
        CacheItem item = AudioCacheLoader.read(app, "first").getItem(uri);
        assertEquals(CacheItem.ItemState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertTrue(new File(item.path).exists());
        assertEquals(uri, received("DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
