/*
 * Runs playlist loads, expansions and saves one at a time on the IntentService worker thread. It
 * keeps the result in the static currentPlaylist and reports through local broadcasts. Each step
 * sets a status that is also committed to shared preferences, so the static readStatus helpers can
 * answer from any context, even after the service has stopped. Cancellation arrives through
 * onStartCommand on the main thread, which flags the instance and cancels the live PlaylistStore
 * or PlaylistExpander; the worker checks their volatile states. An EXPAND may be followed by a
 * save on the same thread.
 */
package com.dordevan.ahmad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Persists and loads playlists.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Builds a load request for the given file that accepts a stored playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// An explicit intent, so it always reaches this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. An intent without this extra gets a
        // one-day limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the last status any instance persisted, or UNKNOWN if none was written. A stored
	 * string that is not a constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Starts from UNKNOWN, so a missing preference file or key needs no special case.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Must name the same preferences file as writeStatus, or statuses written by the service
		// are never seen here.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.player.Audioplayer_1596461996_d6849f021b.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Action and broadcast names are built from this prefix; the extras use their own fixed
	 * strings.
	 */
	public static String getActionPrefix() {
		return "com.example.player.Audioplayer_1596461996_d6849f021b.PlaylistManager.";
	}

    static void setCurrentPlaylist(final Playlist playlist) {
        // The next EXPAND or SAVE request reads this value when it starts.
        currentPlaylist = playlist;
    }

	/**
	 * Save off the current (serialized) playlist to a file.
	 * @param playlist the playlist to persist
	 * @param filename the file to persist it to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is committed before writing, so isSavingOrExpanding reports the save while it
			// runs and onDestroy leaves the store running.
			setStatus(PlaylistStatus.SAVING);

			// A new store per save replaces the field, so a later cancel or onDestroy acts on this
			// store rather than on an earlier load's.
			playlistStore = new Playlist.PlaylistStore(playlist);
			try {
				playlistStore.save(this, filename);
				// Status is set before broadcasting so a receiver calling readStatus already sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				// Reached only when save returned without throwing, which leaves its state DONE.
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Reached both on invalid input and after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError then sends ERROR_SAVING with the filename, which may be null.
		broadcastError(filename, null);
	}
	
	/**
	 * Volatile because the worker thread running onHandleIntent writes it while onStartCommand on
	 * the main thread reads it to cancel.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
    
	// actions
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	/**
	 * For example, ACTION_LOAD is getActionPrefix() followed by "action.LOAD".
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// broadcasts
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Every broadcast also carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
	 * category to match.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// extras
	static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate; every broadcast goes through it and stays within this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * This instance's latest status. setStatus also persists it, and broadcastError and the
	 * NOT_LOADED broadcast copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set it is never cleared, so every later load or expand in this instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
	/**
	 * Replaced for each expansion, and read from the main thread by onStartCommand and onDestroy
	 * to cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Broadcast that a playlist has been successfully saved.
	 * @param filename name of the filename persisted to
	 */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Carries only the filename; the status was already set to SAVED.
		broadcaster.sendBroadcast(intent);
	}	

	/**
	 * Broadcast that an error was encountered while loading, expanding or saving a playlist.
	 * @param filename name of the filename related to the error
	 * @param playlistId id of the playlist related to the error
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Used for load, expand and save failures and cancellations alike; receivers tell them
		// apart by EXTRA_STATUS.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the field's current value, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	public PlaylistManager() {
		// The name labels the worker thread.
		super("PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because every broadcast path in onHandleIntent depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, so cancel reaches
		// work in progress instead of waiting in the queue. The intent is still passed to super
		// and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set before touching the store and expander, so a request that has not yet created
			// either still sees the cancel when it checks the flag.
			cancelled = true;
			if (playlistStore != null) {
				// The store is cancelled even mid-save, but save never reads its state and ends by
				// setting DONE, so only a load actually stops.
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Asks the system to stop the service; onDestroy then runs on the main thread and
			// repeats the cancellation for any store or expander still pending or running.
			stopSelf();
		}
		// super hands the intent to the worker queue and returns the restart mode IntentService
		// chooses.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A store is left running while status is SAVING, so destroying the service does not
		// cancel a save in progress.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING
				|| playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING)) {
			playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING
				|| playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING)) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent does nothing and sends no broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed before any check, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
				
				if (filename == null || "".equals(filename)) {
					// An empty or missing filename is reported as ERROR_LOADING without calling
					// loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the final status itself: FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING, or none on a cancelled or failed store.
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

					// Cancellation overrides a successful load, but by then loadPlaylist has
					// already notified AudioService.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						Intent loadedBroadcastIntent = new Intent();
						loadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so a receiver calling getCurrentPlaylist
						// already gets the new playlist; the status stays FRESH from loadPlaylist.
						currentPlaylist = loadedPlaylist;
						loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(loadedBroadcastIntent);
					} else {
						// EXTRA_STATUS holds STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
						// the store failed or was cancelled without throwing.
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedBroadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is committed first; each branch below replaces it with EXPANDED,
				// CANCELLED_EXPANDING or ERROR_EXPANDING, and a following save moves it on again.
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local copy so a concurrent setCurrentPlaylist cannot change the playlist
				// mid-expansion.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Kept so the error broadcasts below name the playlist that was being
					// expanded.
					final String oldPlaylistId = playlist.id;
					// A missing id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int expandedFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int expandedTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int expandedDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int expandedTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					// Used only when saving after the expansion.
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist;
					// Reached before any resource lookup when the instance was already cancelled;
					// no expander is created in this case.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						Resources resources = getResources();
						if (resources == null) {
							// With no Resources the request falls through to ERROR_EXPANDING
							// below.
							expandedPlaylist = null;
						} else {
							// A new expander per request, carrying over the current playlist's
							// metadata below.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] expandedFiles = resources.getStringArray(expandedFilesId);
							String[] expandedTitles = resources.getStringArray(expandedTitlesId);
							String[] expandedDescriptions = resources.getStringArray(expandedDescriptionsId);
							String[] expandedTypes = resources.getStringArray(expandedTypesId);
							
							playlistExpander.description = playlist.description;
							playlistExpander.imageUri = playlist.imageUri;
							playlistExpander.sortOrder = playlist.sortOrder;
							playlistExpander.playMode = playlist.playMode;
							
							// build runs even when expand stopped on a cancel; the check below
							// then discards the partial playlist.
							expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
						}
					}
					
					// Checked after expand returns, so a cancel that arrived during expansion
					// discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

                        // notify the services that the playlist has been expanded
                        AudioService.onPlaylistExpanded(expandedPlaylist); 
                        
                        Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the shared playlist before the broadcast, so a receiver reading
                        // getCurrentPlaylist gets the expanded one.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedBroadcastIntent);

                        // Runs on the same worker thread after the EXPANDED broadcast, so status
                        // then moves on to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
					} else {
						// Reached when Resources was null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// With no current playlist to expand, the error carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here and again inside savePlaylist; a null currentPlaylist or filename then
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets the status of the current load, expand or save operation and also persists it to shared prefs.
	 * @param status the new status
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisting lets the static status helpers answer from outside the service.
		writeStatus("STATUS", status);
	}

	/**
	 * Persists a status to a preference with the specified name.
	 * @param name name of the status preference
	 * @param status the status value to set
	 */
	private void writeStatus(final String name, final PlaylistStatus status) {
		// Same file and key as readStatus, so the static helpers see what this writes.
		final SharedPreferences prefs = getSharedPreferences("com.example.player.Audioplayer_1596461996_d6849f021b.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by constant name, which readStatus turns back into the enum with valueOf.
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns; this runs on the worker thread.
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist() {
		// Static and shared with callers outside the service; null before any load or expansion
		// has set it.
		return currentPlaylist;
	}

	/**
	 * Reads persisted state, so the result reflects the last status written even after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		// Reads the status once, so both comparisons test the same value.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	  /**
     * Read and deserialize a playlist from a file on a background thread.
     * @param filename the file to read from
     * @param maxAge maximum age in milliseconds of the stored playlist; 0 or less accepts any age
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // The constructor without a playlist is meant for loading; the store goes into the field
        // at once, so onStartCommand can cancel the load.
        playlistStore = new Playlist.PlaylistStore();

        Playlist playlist = null;
        // Starts as null, so every path that builds no playlist returns null.
        try {
            // Taken before loading so the time spent reading does not count toward the
            // playlist's age.
            final long current = System.currentTimeMillis();

            playlistStore.load(this, filename);
            // Cancelled or failed loads return null without changing status.
            if (playlistStore.isCancelled() || playlistStore.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED) {
                playlist = null;
            } else {
                // With maxAge 86,400,000 and timestamp 1,000, current 86,401,500 gives age
                // 86,400,500, which is STALE. A timestamp later than now gives a negative age,
                // also STALE.
                long age = current - playlistStore.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Builds from the expander the store filled during load.
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    // notify the services of the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist); 
                }
            }
        } catch (FileNotFoundException e) {
            // Must stay before the IOException catch because FileNotFoundException is a
            // subclass of it.
            playlist = null;
            // NOT_FOUND comes from openFileInput when the file does not exist.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            // Any other read failure, including one on close, is reported as ERROR_LOADING.
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

}
