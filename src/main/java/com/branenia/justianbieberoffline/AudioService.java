/*
 * Holds the most recent playlist in a static field; loading and expanding both replace it, so the
 * last call wins.
 */
package com.branenia.justianbieberoffline;

/**
 * A stand-in for the app's player, which is not among these files: it only keeps the playlist
 * that the playlist manager hands it.
 */
public class AudioService {
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
