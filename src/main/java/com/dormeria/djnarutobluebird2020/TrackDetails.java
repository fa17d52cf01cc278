package com.dormeria.djnarutobluebird2020;

/** The tag fields that the 1599657739 screen shows. */
final class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
