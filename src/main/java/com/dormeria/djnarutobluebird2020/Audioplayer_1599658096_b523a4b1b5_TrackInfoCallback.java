/*
 * Callback that fills the outer activity's track fields when track info arrives. Title and path
 * come from the AudioItem and artist, album and comment come from the TrackInfo; a null TrackInfo
 * blanks those three and notes are always blank. It removes dialog 3 and ends by showing dialog 2,
 * calling prepareDialog after the fields are set and the view is refreshed.
 */
package com.dormeria.djnarutobluebird2020;

final class Audioplayer_1599658096_b523a4b1b5_TrackInfoCallback implements InfoCallback {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  final AudioItem item;

  Audioplayer_1599658096_b523a4b1b5_TrackInfoCallback(Audioplayer_1599658096_b523a4b1b5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    Audioplayer_1599658096_b523a4b1b5.resetTrackState(this.outer);
    this.outer.infoTitle = this.item.title;
    if (trackInfo != null) {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoComment = trackInfo.comment;
    } else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoComment = "";
    }
    this.outer.infoNotes = "";
    this.outer.infoPath = this.item.file;
    Audioplayer_1599658096_b523a4b1b5.refreshTrackView(this.outer);
    this.outer.showTrackInfo = true;
    Audioplayer_1599658096_b523a4b1b5.prepareDialog(this.outer);
    this.outer.showDialog(2);
  }
}
