package com.dormeria.djnarutobluebird2020;

/**
 * A lookup listener bound to one AudioItem; results are passed on together with that item.
 */
final class Audioplayer_1599657739_b80412acf3$16 implements TrackLookup.Listener {
    final /* synthetic */ Audioplayer_1599657739_b80412acf3 this$0;
    final /* synthetic */ AudioItem val$a;

    Audioplayer_1599657739_b80412acf3$16(Audioplayer_1599657739_b80412acf3 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$a = item;
    }

    @Override
    public final void onResult(TrackLookupResult track) {
        Audioplayer_1599657739_b80412acf3.access$3300(this$0, val$a, track);
    }

    /**
     * Any other status leaves trackLookupMessage as it was, so an earlier message can persist.
     */
    @Override
    public final void onStatus(String t, int status) {
        // Only statuses -3 and -1 carry a message to keep
        if (status == -3 || status == -1) {
            this$0.trackLookupMessage = t;
        }
    }
}
