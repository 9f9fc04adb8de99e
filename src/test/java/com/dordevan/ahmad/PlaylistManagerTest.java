/*
 * Tests drive PlaylistManager's save, load, expand and cancel actions by calling onHandleIntent
 * directly on a Robolectric service, then running the main looper so local broadcasts reach a
 * recorder. Each test checks the last broadcast's action and status extra, the shared current
 * playlist, AudioService.playlist and the status read back through readStatus. setUp clears
 * process-wide singletons and both static playlist references first, because they outlive a single
 * test.
 */
package com.dordevan.ahmad;

import static com.dordevan.ahmad.PlaylistManager.*;
import static com.dordevan.ahmad.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private Application app;
    private List<Intent> broadcasts;
    private ServiceController<PlaylistManager> controller;

    @Before
    public void setUp() throws Exception {
        // Must come before recordLocalBroadcasts: it drops LocalBroadcastManager's instance, so a
        // receiver registered earlier would sit on a discarded manager and record nothing.
        TestSupport.newProcess();
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        app = RuntimeEnvironment.getApplication();
        broadcasts = TestSupport.recordLocalBroadcasts(app,
                BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_LOADED,
                BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_ERROR);
        // Only create() runs, with no startCommand, so actions reach the worker code solely
        // through handle, on the test thread.
        controller = Robolectric.buildService(PlaylistManager.class).create();
    }

    /**
     * The four arrays are parallel: index 1 pairs b.mp3, B, second and audio/ogg, which the load
     * test reads back as track 1.
     */
    private static Playlist walks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("walks-1", "Walks");
        expander.description = "Sounds outside";
        expander.imageUri = "content://images/walks";
        expander.sortOrder = 2;
        expander.playMode = 1;
        return expander.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"first", "second"}, new String[] {"audio/mpeg", "audio/ogg"}).build();
    }

    // The service's worker thread, run here
    private Intent handle(String action, String filename) {
        return handle(new Intent(action).putExtra(EXTRA_FILENAME, filename));
    }

    /**
     * With nothing recorded, get(-1) throws, so an action that broadcasts nothing fails the test
     * loudly.
     */
    private Intent handle(Intent intent) {
        controller.get().onHandleIntent(intent);
        idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return readStatus(app);
    }

    private static String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() {
        Playlist saved = walks();
        setCurrentPlaylist(saved);
        Intent savedBroadcast = handle(ACTION_SAVE, "walks");
        assertEquals(BROADCAST_PLAYLIST_SAVED, savedBroadcast.getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist first proves the fields checked below come from the saved
        // file, not from the object still in memory.
        setCurrentPlaylist(null);
        Intent loaded = handle(createLoadIntent(app, "walks"));

        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("walks-1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Walks", current.name);
        assertEquals("content://images/walks", current.imageUri);
        assertEquals(2, current.sortOrder);
        assertEquals(2, current.tracks.size());
        assertEquals("audio/ogg", current.tracks.get(1).type);
        assertEquals("second", current.tracks.get(1).description);
        // A successful load replaces the stored SAVED status with FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void loadKeepsToTheMaxAgeAndReportsWhatItCouldNotLoad() throws Exception {
        setCurrentPlaylist(walks());
        handle(ACTION_SAVE, "walks");
        // The 30 ms sleep makes the saved file older than 10 ms but far younger than 60000 ms, so
        // the two loads below fall on either side of the max age.
        Thread.sleep(30);
        Intent load = new Intent(ACTION_LOAD)
                .putExtra(EXTRA_FILENAME, "walks");

        // putExtra changes and returns the same Intent, so the next line's 60000 overwrites this
        // 10 on one object.
        assertEquals("STALE", statusOf(handle(load.putExtra(EXTRA_MAX_AGE_MILLISECS, 10L))));
        assertEquals(BROADCAST_PLAYLIST_LOADED,
                handle(load.putExtra(EXTRA_MAX_AGE_MILLISECS, 60000L)).getAction());

        Intent missing = handle(createLoadIntent(app, "nothing"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", statusOf(missing));

        // Mode 0 is Context.MODE_PRIVATE; the file exists under the name load is given but holds
        // no valid playlist, so this failure comes from reading it, not from a missing file.
        try(FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write("{not a playlist".getBytes());
        }
        Intent broken = handle(createLoadIntent(app, "broken"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, broken.getAction());

        // An empty filename gives BROADCAST_ERROR with ERROR_LOADING rather than the NOT_LOADED
        // broadcast a missing file gives.
        Intent unnamed = handle(ACTION_LOAD, "");
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", statusOf(unnamed));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThem() {
        setCurrentPlaylist(walks());
        handle(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded"));

        // One handle call sends two broadcasts, expanded then saved, so the expanded one is read
        // by index; handle's own return value would be the saved one.
        Intent expanded = broadcasts.get(0);
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("walks-1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Sounds outside", current.description);
        // Tracks come from the resource arrays while walks's description is kept; the size check
        // of 2 holds only while those arrays have two entries.
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], current.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0], current.tracks.get(0).title);
        assertEquals(2, current.tracks.size());
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertTrue(app.getFileStreamPath("expanded").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandOrSaveWithoutAPlaylistOrNameIsAnError() {
        // setUp left no current playlist, so both actions fail with an error status.
        assertEquals("ERROR_EXPANDING", statusOf(handle(ACTION_EXPAND, "x")));
        assertEquals("ERROR_SAVING", statusOf(handle(ACTION_SAVE, "x")));
        setCurrentPlaylist(walks());
        assertEquals("ERROR_SAVING", statusOf(handle(ACTION_SAVE, "")));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void cancelStopsLaterExpansionsAndLoads() {
        Playlist walks = walks();
        setCurrentPlaylist(walks);
        // Cancel arrives through the controller's startCommand, the route a started service
        // receives intents by, not through onHandleIntent like the other actions.
        controller.withIntent(new Intent(ACTION_CANCEL)).startCommand(0, 1);

        handle(new Intent(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files));
        // The cancelled expansion leaves the very same playlist object current and never publishes
        // it to AudioService.
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.get(0)));
        assertSame(walks, getCurrentPlaylist());
        assertNull(AudioService.playlist);

        // The cancel also stops a later load, and the stored status records that.
        Intent load = handle(createLoadIntent(app, "walks"));
        assertEquals("CANCELLED_LOADING", statusOf(load));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
