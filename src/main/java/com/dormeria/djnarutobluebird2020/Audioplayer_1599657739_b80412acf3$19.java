package com.dormeria.djnarutobluebird2020;

import android.widget.Toast;

/**
 * Failure path: it removes dialog 3 and shows a toast instead of the track info dialog.
 */
final class Audioplayer_1599657739_b80412acf3$19 implements Runnable {
    final /* synthetic */ Audioplayer_1599657739_b80412acf3 this$0;

    Audioplayer_1599657739_b80412acf3$19(Audioplayer_1599657739_b80412acf3 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
