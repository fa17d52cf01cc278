package com.dormeria.djnarutobluebird2020;

/** A track as a player screen shows it: its title and the path of its file. */
final class AudioItem {
    final String title;
    final String file;

    AudioItem(String title, String file) {
        this.title = title;
        this.file = file;
    }
}
