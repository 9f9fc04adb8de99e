/*
 * Holds the latest playlist that PlaylistManager hands over after a load or an expansion; each
 * call simply replaces the previous one.
 */
package com.dordevan.ahmad;

/**
 * The player's side of playlists: it keeps the playlist the playlist service hands it, as the one
 * to play. Playback itself is not part of this app.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
