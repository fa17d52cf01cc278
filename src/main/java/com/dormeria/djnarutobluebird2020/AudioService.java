package com.dormeria.djnarutobluebird2020;

/**
 * Keeps the playlist that the PlaylistManagers last loaded or expanded. Nothing here plays audio:
 * the managers only hand their playlist on.
 */
public class AudioService {
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void onPlaylistExpanded(Playlist pl) {
        playlist = pl;
    }
}
