/*
 * Relays a TrackLookup's outcome for one item to the 1599657739 screen: results go to
 * handleLookupResult, and some failure messages are kept on the screen.
 */
package com.dormeria.djnarutobluebird2020;

final class Audioplayer_1599657739_b80412acf3_TrackLookupListener implements TrackLookup.Listener {
    final Audioplayer_1599657739_b80412acf3 screen;
    final AudioItem item;

    Audioplayer_1599657739_b80412acf3_TrackLookupListener(Audioplayer_1599657739_b80412acf3 screen, AudioItem item) {
        this.screen = screen;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult track) {
        Audioplayer_1599657739_b80412acf3.handleLookupResult(screen, item, track);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only an unreadable or missing file carries a message to keep
        if (status == TrackLookup.STATUS_UNREADABLE || status == TrackLookup.STATUS_NOT_FOUND) {
            // Other statuses keep the previous message, so this holds the last unreadable or
            // not-found report.
            screen.trackLookupMessage = message;
        }
    }
}
