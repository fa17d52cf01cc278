package com.dormeria.djnarutobluebird2020;

/**
 * Details callback for one item; it fills the track fields and shows dialog 2 whether or not
 * details were found.
 */
final class Audioplayer_1599657739_b80412acf3$17 implements TrackDetailsCallback {
    final /* synthetic */ Audioplayer_1599657739_b80412acf3 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1599657739_b80412acf3$17(Audioplayer_1599657739_b80412acf3 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$a = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails result) {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1599657739_b80412acf3.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        if (result != null) {
            this$0.trackArtist = result.artist;
            this$0.trackAlbum = result.album;
            this$0.trackGenre = result.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackFile = val$a.file;
        Audioplayer_1599657739_b80412acf3.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1599657739_b80412acf3.access$5500(this$0);
        this$0.showDialog(2);
    }
}
