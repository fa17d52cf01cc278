package com.dormeria.djnarutobluebird2020;

/** The tag fields that the 1599658096 screen shows. */
final class TrackInfo {
    final String artist;
    final String album;
    final String comment;

    TrackInfo(String artist, String album, String comment) {
        this.artist = artist;
        this.album = album;
        this.comment = comment;
    }
}
