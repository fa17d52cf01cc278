/*
 * Runnable that fills the outer activity's track fields from the AudioItem alone. Title and file
 * path are set and artist, album, comment and notes are blanked. It removes dialog 3, resets
 * state, calls prepareDialog before setting the fields, refreshes the view, sets showTrackInfo and
 * then shows dialog 2.
 */
package com.dormeria.djnarutobluebird2020;

final class Audioplayer_1599658096_b523a4b1b5_ShowTitleAndPath implements Runnable {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  final AudioItem item;

  Audioplayer_1599658096_b523a4b1b5_ShowTitleAndPath(Audioplayer_1599658096_b523a4b1b5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Audioplayer_1599658096_b523a4b1b5.resetTrackState(this.outer);
    Audioplayer_1599658096_b523a4b1b5.prepareDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoComment = "";
    this.outer.infoNotes = "";
    this.outer.infoPath = this.item.file;
    Audioplayer_1599658096_b523a4b1b5.refreshTrackView(this.outer);
    this.outer.showTrackInfo = true;
    this.outer.showDialog(2);
  }
}
