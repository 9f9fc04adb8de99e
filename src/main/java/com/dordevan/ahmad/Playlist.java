/*
 * Holds an immutable track list plus editable metadata, and is always built through
 * PlaylistExpander, either directly or from the expander a PlaylistStore fills while loading.
 * PlaylistStore writes and reads one JSON object per file. Both helpers expose a volatile state
 * that another thread may set to CANCELLED; they check it between chunks or tracks and stop early.
 */
package com.dordevan.ahmad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, name and details, and its tracks.
 */
public class Playlist {
	/**
	 * One track: its file, title, description and type.
	 */
	public static final class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(final String file, final String title, final String description, final String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	final String id;
	final String name;
	String description;
	String imageUri;
	int sortOrder;
	int playMode;
	final List<Track> tracks;

	private Playlist(final PlaylistExpander expander) {
		id = expander.id;
		name = expander.name;
		description = expander.description;
		imageUri = expander.imageUri;
		sortOrder = expander.sortOrder;
		playMode = expander.playMode;
		// Copies the expander's list into an unmodifiable one, so tracks added to the expander
		// later do not show up here.
		tracks = Collections.unmodifiableList(new ArrayList<>(expander.tracks));
	}

	/**
	 * Builds the playlist that a store has loaded.
	 */
	Playlist(final PlaylistStore store, final Context context) {
		// Needs a load that parsed the file: store.loaded is set only then, and while it is still
		// null this(null) throws NullPointerException.
		this(store.loaded);
	}

	/**
	 * Saves a playlist to, or loads one from, the app's file of a given name, with the time it was
	 * saved. Setting state to CANCELLED stops a load.
	 */
	public static class PlaylistStore {
		public enum PlaylistStoreState {
			PENDING, RUNNING, DONE, CANCELLED, FAILED
		}

		/**
		 * Volatile because PlaylistManager sets CANCELLED from the main thread while save or load
		 * runs on its worker.
		 */
		public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
		long timestamp; // When the playlist was saved
		private final Playlist playlist; // The one to save
		private PlaylistExpander loaded; // What load read, for Playlist(PlaylistStore, Context)

		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		PlaylistStore() {
			this(null);
		}

		boolean isCancelled() {
			return state == PlaylistStoreState.CANCELLED;
		}

		void save(final Context context, final String filename) throws IOException {
			state = PlaylistStoreState.RUNNING;
			// The saved time is the time of this call; it is written into the file and read back
			// by load for the age check.
			timestamp = System.currentTimeMillis();
			// openFileOutput with MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp)
						.put("id", playlist.id).put("name", playlist.name)
						.put("description", playlist.description).put("imageUri", playlist.imageUri)
						.put("sortOrder", playlist.sortOrder).put("playMode", playlist.playMode)
						.put("tracks", tracks);
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				state = PlaylistStoreState.DONE;
			} catch (JSONException e) {
				state = PlaylistStoreState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistStoreState.FAILED;
				throw e;
			}
		}

		/**
		 * Throws FileNotFoundException for a missing file; a file it can't parse leaves it FAILED.
		 */
		void load(final Context context, final String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = PlaylistStoreState.RUNNING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(filename)) {
				byte[] buffer = new byte[8192];
				// Cancellation is checked after each chunk, which can leave a partial buffer; the
				// test below then discards it.
				for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, count);
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// tracks, id and timestamp are required: a missing one throws JSONException and
				// leaves the store FAILED without throwing to the caller.
				JSONArray tracks = json.getJSONArray("tracks");
				PlaylistExpander expander = new PlaylistExpander(json.getString("id"), json.optString("name"));
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					// Each missing track field becomes an empty string.
					expander.tracks.add(new Track(track.optString("file"), track.optString("title"),
							track.optString("description"), track.optString("type")));
				}
				// An absent description or imageUri stays null, unlike the track fields; an absent
				// sortOrder or playMode becomes 0.
				expander.description = json.optString("description", null);
				expander.imageUri = json.optString("imageUri", null);
				expander.sortOrder = json.optInt("sortOrder");
				expander.playMode = json.optInt("playMode");
				timestamp = json.getLong("timestamp");
				// Set even when a cancel arrived during parsing; in that case state stays
				// CANCELLED.
				loaded = expander;
				if (!isCancelled()) {
					state = PlaylistStoreState.DONE;
				}
			} catch (JSONException e) {
				state = PlaylistStoreState.FAILED;
			}
		}
	}

	/**
	 * Builds a playlist with the given id, name and details from resource arrays, one track per
	 * file. cancel() stops an expansion in progress.
	 */
	public static class PlaylistExpander {
		public enum PlaylistExpanderState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		/**
		 * Volatile for the same cross-thread cancel as PlaylistStore.state.
		 */
		public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		private final String id;
		private final String name;
		String description;
		String imageUri;
		int sortOrder;
		int playMode;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			state = PlaylistExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == PlaylistExpanderState.CANCELLED;
		}

		/**
		 * Adds a track per file; a missing title, description or type is left empty.
		 */
		PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			if (isCancelled()) {
				return this;
			}
			state = PlaylistExpanderState.RUNNING;
			// Example: three files with two titles and null descriptions give a third track titled
			// "" and every description "".
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
			}
			if (!isCancelled()) {
				state = PlaylistExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			// Builds from whatever tracks were added, so a cancelled expansion still yields a
			// partial playlist; callers check isCancelled to discard it.
			return new Playlist(this);
		}

		private static String entry(final String[] array, final int index) {
			return array != null && index < array.length ? array[index] : "";
		}
	}
}
