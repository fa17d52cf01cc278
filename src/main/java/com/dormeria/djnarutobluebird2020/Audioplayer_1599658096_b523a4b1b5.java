package com.dormeria.djnarutobluebird2020;

import android.content.Intent;

/** A player screen whose playlist is kept by Audioplayer_1599658096_b523a4b1b5_PlaylistManager. */
public class Audioplayer_1599658096_b523a4b1b5 extends PlayerScreen {
    /** The message of the last failed lookup that carried one. */
    String errorMessage;
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoComment = "";
    String infoNotes = "";
    String infoPath = "";
    boolean showTrackInfo;

    @Override
    Intent createLoadIntent(String fileName) {
        return Audioplayer_1599658096_b523a4b1b5_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1599658096_b523a4b1b5_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1599658096_b523a4b1b5_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1599658096_b523a4b1b5_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void lookUpTrack(AudioItem item) {
        LoadTask.start(item.file, new Audioplayer_1599658096_b523a4b1b5_LoadResultListener(this, item));
    }

    /** The lookup's result: the tag's info, the title and path alone, or the failure toast. */
    static void handleLoadResult(Audioplayer_1599658096_b523a4b1b5 screen, AudioItem item, LoadResult result) {
        if (result == null) {
            screen.runOnUiThread(new Audioplayer_1599658096_b523a4b1b5_ShowLookupToast(screen));
        } else if (result.tag == null) {
            screen.runOnUiThread(new Audioplayer_1599658096_b523a4b1b5_ShowTitleAndPath(screen, item));
        } else {
            new Audioplayer_1599658096_b523a4b1b5_TrackInfoCallback(screen, item).onTrackInfo(new TrackInfo(
                    result.tag.getArtist(), result.tag.getAlbum(), result.tag.getComment()));
        }
    }

    /** Clears the info fields. */
    static void resetTrackState(Audioplayer_1599658096_b523a4b1b5 screen) {
        screen.infoTitle = screen.infoArtist = screen.infoAlbum = "";
        screen.infoComment = screen.infoNotes = screen.infoPath = "";
        screen.showTrackInfo = false;
    }

    /** Makes the text of dialog 2 from the info fields. */
    static void refreshTrackView(Audioplayer_1599658096_b523a4b1b5 screen) {
        screen.trackInfo = lines(screen.infoTitle, screen.infoArtist, screen.infoAlbum,
                screen.infoComment, screen.infoNotes, screen.infoPath);
    }

    /** Drops the last dialog 2, so that showDialog(2) makes it anew with the current text. */
    static void prepareDialog(Audioplayer_1599658096_b523a4b1b5 screen) {
        screen.removeDialog(2);
    }
}
