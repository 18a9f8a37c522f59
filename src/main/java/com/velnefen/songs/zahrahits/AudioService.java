/*
 * Keeps whichever playlist the last load or expand handed it in one static volatile field, so the
 * latest call wins.
 */
package com.velnefen.songs.zahrahits;

/**
 * Stand-in for the app's playback service, which is not part of this project: only the two hooks
 * the playlist manager calls, each keeping the playlist it is handed as the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
