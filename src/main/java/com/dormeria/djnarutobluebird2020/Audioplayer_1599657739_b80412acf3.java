package com.dormeria.djnarutobluebird2020;

import android.content.Intent;

/** A player screen whose playlist is kept by Audioplayer_1599657739_b80412acf3_PlaylistManager. */
public class Audioplayer_1599657739_b80412acf3 extends PlayerScreen {
    /** The message of the last failed lookup that carried one. */
    String trackLookupMessage;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackFile = "";
    boolean showingTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1599657739_b80412acf3_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1599657739_b80412acf3_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1599657739_b80412acf3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599657739_b80412acf3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        TrackLookup.start(item.file, new Audioplayer_1599657739_b80412acf3_TrackLookupListener(this, item));
    }

    /** The lookup's result: the tag's details, the title and file alone, or the failure toast. */
    static void handleLookupResult(Audioplayer_1599657739_b80412acf3 screen, AudioItem item, TrackLookupResult result) {
        if (result == null) {
            screen.runOnUiThread(new Audioplayer_1599657739_b80412acf3_ShowLookupToast(screen));
        } else if (result.tag == null) {
            screen.runOnUiThread(new Audioplayer_1599657739_b80412acf3_ShowTitleAndFile(screen, item));
        } else {
            new Audioplayer_1599657739_b80412acf3_TrackDetailsCallback(screen, item).onTrackDetails(new TrackDetails(
                    result.tag.getArtist(), result.tag.getAlbum(), result.tag.getGenreDescription()));
        }
    }

    /** Clears the track fields. */
    static void resetTrackState(Audioplayer_1599657739_b80412acf3 screen) {
        screen.trackTitle = screen.trackArtist = screen.trackAlbum = "";
        screen.trackGenre = screen.trackComment = screen.trackFile = "";
        screen.showingTrackInfo = false;
    }

    /** Makes the text of dialog 2 from the track fields. */
    static void refreshTrackView(Audioplayer_1599657739_b80412acf3 screen) {
        screen.trackInfo = lines(screen.trackTitle, screen.trackArtist, screen.trackAlbum,
                screen.trackGenre, screen.trackComment, screen.trackFile);
    }

    /** Drops the last dialog 2, so that showDialog(2) makes it anew with the current text. */
    static void prepareDialog(Audioplayer_1599657739_b80412acf3 screen) {
        screen.removeDialog(2);
    }
}
