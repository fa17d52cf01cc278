/*
 * Run on the UI thread when the lookup found the file but no tag, so the dialog shows only the
 * item's title and file, with the other fields blank.
 */
package com.dormeria.djnarutobluebird2020;

final class Audioplayer_1599657739_b80412acf3_ShowTitleAndFile implements Runnable {
    final Audioplayer_1599657739_b80412acf3 screen;
    final AudioItem item;

    Audioplayer_1599657739_b80412acf3_ShowTitleAndFile(Audioplayer_1599657739_b80412acf3 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike the details callback, prepareDialog runs here before the fields are set.
        screen.removeDialog(3);
        Audioplayer_1599657739_b80412acf3.resetTrackState(screen);
        Audioplayer_1599657739_b80412acf3.prepareDialog(screen);

        screen.trackTitle = item.title;
        screen.trackArtist = "";
        screen.trackAlbum = "";
        screen.trackGenre = "";
        screen.trackComment = "";
        screen.trackFile = item.file;
        // Builds trackInfo from these fields, which has to happen before showDialog(2), since
        // prepareDialog dropped the old dialog and the new one is made from the current text.
        Audioplayer_1599657739_b80412acf3.refreshTrackView(screen);
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
}
