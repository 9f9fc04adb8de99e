package com.dordevan.ahmad;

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
    private ServiceController<Audioplayer_1596461996_d6849f021b_PlaylistManager> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        app = RuntimeEnvironment.getApplication();
        broadcasts = TestSupport.recordLocalBroadcasts(app,
                Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_ERROR);
        controller = Robolectric.buildService(Audioplayer_1596461996_d6849f021b_PlaylistManager.class).create();
    }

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
        return handle(new Intent(action).putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_FILENAME, filename));
    }

    private Intent handle(Intent intent) {
        controller.get().onHandleIntent(intent);
        idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private PlaylistStatus status() {
        return Audioplayer_1596461996_d6849f021b_PlaylistManager.readStatus(app);
    }

    private static String statusOf(Intent broadcast) {
        return broadcast.getStringExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void savedPlaylistLoadsBackAsTheCurrentOne() {
        Playlist saved = walks();
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(saved);
        Intent savedBroadcast = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_SAVE, "walks");
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_SAVED, savedBroadcast.getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.createLoadIntent(app, "walks"));

        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("walks-1", loaded.getStringExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1596461996_d6849f021b_PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Walks", current.name);
        assertEquals("content://images/walks", current.imageUri);
        assertEquals(2, current.sortOrder);
        assertEquals(2, current.tracks.size());
        assertEquals("audio/ogg", current.tracks.get(1).type);
        assertEquals("second", current.tracks.get(1).description);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(Audioplayer_1596461996_d6849f021b_PlaylistManager.isLoadingOrExpanding(app));
    }

    @Test
    public void loadKeepsToTheMaxAgeAndReportsWhatItCouldNotLoad() throws Exception {
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(walks());
        handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_SAVE, "walks");
        Thread.sleep(30);
        Intent load = new Intent(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_LOAD)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_FILENAME, "walks");

        assertEquals("STALE", statusOf(handle(load.putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L))));
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                handle(load.putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L)).getAction());

        Intent missing = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.createLoadIntent(app, "nothing"));
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", statusOf(missing));

        try(FileOutputStream out = app.openFileOutput("broken", 0)) {
            out.write("{not a playlist".getBytes());
        }
        Intent broken = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.createLoadIntent(app, "broken"));
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, broken.getAction());

        Intent unnamed = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_LOAD, "");
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", statusOf(unnamed));
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSavesThem() {
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(walks());
        handle(new Intent(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_FILENAME, "expanded"));

        Intent expanded = broadcasts.get(0);
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("walks-1", expanded.getStringExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1596461996_d6849f021b_PlaylistManager.getCurrentPlaylist();
        assertSame(current, AudioService.playlist);
        assertEquals("Sounds outside", current.description);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], current.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles)[0], current.tracks.get(0).title);
        assertEquals(2, current.tracks.size());
        assertEquals(Audioplayer_1596461996_d6849f021b_PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        assertTrue(app.getFileStreamPath("expanded").exists());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void expandOrSaveWithoutAPlaylistOrNameIsAnError() {
        assertEquals("ERROR_EXPANDING", statusOf(handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_EXPAND, "x")));
        assertEquals("ERROR_SAVING", statusOf(handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_SAVE, "x")));
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(walks());
        assertEquals("ERROR_SAVING", statusOf(handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_SAVE, "")));
        assertFalse(Audioplayer_1596461996_d6849f021b_PlaylistManager.isSavingOrExpanding(app));
    }

    @Test
    public void cancelStopsLaterExpansionsAndLoads() {
        Playlist walks = walks();
        Audioplayer_1596461996_d6849f021b_PlaylistManager.setCurrentPlaylist(walks);
        controller.withIntent(new Intent(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_CANCEL)).startCommand(0, 1);

        handle(new Intent(Audioplayer_1596461996_d6849f021b_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audioplayer_1596461996_d6849f021b_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files));
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.get(0)));
        assertSame(walks, Audioplayer_1596461996_d6849f021b_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);

        Intent load = handle(Audioplayer_1596461996_d6849f021b_PlaylistManager.createLoadIntent(app, "walks"));
        assertEquals("CANCELLED_LOADING", statusOf(load));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
