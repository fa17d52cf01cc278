/*
 * Shows the tag's artist, album and genre with the item's title and file in dialog 2;
 * handleLookupResult calls it directly rather than through runOnUiThread, so it runs on the thread
 * that delivered the lookup result.
 */
package com.dormeria.djnarutobluebird2020;

final class Audioplayer_1599657739_b80412acf3_TrackDetailsCallback implements TrackDetailsCallback {
    final Audioplayer_1599657739_b80412acf3 screen;
    final AudioItem item;

    Audioplayer_1599657739_b80412acf3_TrackDetailsCallback(Audioplayer_1599657739_b80412acf3 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails result) {
        screen.removeDialog(3);
        Audioplayer_1599657739_b80412acf3.resetTrackState(screen);
        screen.trackTitle = item.title;
        // A null result leaves only the title and file filled.
        if (result != null) {
            screen.trackArtist = result.artist;
            screen.trackAlbum = result.album;
            screen.trackGenre = result.genre;
        } else {
            screen.trackArtist = "";
            screen.trackAlbum = "";
            screen.trackGenre = "";
        }
        // The comment field stays blank here; the tag's comment is not read.
        screen.trackComment = "";
        screen.trackFile = item.file;
        Audioplayer_1599657739_b80412acf3.refreshTrackView(screen);
        screen.showingTrackInfo = true;
        Audioplayer_1599657739_b80412acf3.prepareDialog(screen);
        screen.showDialog(2);
    }
}
