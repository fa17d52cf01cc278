package com.dormeria.djnarutobluebird2020;

/**
 * Fallback that shows dialog 2 for the item with only its title and file, leaving every other
 * field blank.
 */
final class Audioplayer_1599657739_b80412acf3$18 implements Runnable {
    final /* synthetic */ Audioplayer_1599657739_b80412acf3 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1599657739_b80412acf3$18(Audioplayer_1599657739_b80412acf3 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$a = item;
    }

    @Override
    public final void run() {
        // Unlike the details callback, access$5500 runs here before the fields are set.
        this$0.removeDialog(3);
        Audioplayer_1599657739_b80412acf3.access$5300(this$0);
        Audioplayer_1599657739_b80412acf3.access$5500(this$0);

        this$0.trackTitle = val$a.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackFile = val$a.file;
        Audioplayer_1599657739_b80412acf3.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
