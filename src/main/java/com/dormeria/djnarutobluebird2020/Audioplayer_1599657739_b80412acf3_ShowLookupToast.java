/*
 * Run on the UI thread by handleLookupResult when a lookup yields no result: it drops dialog 3 and
 * shows a long failure toast.
 */
package com.dormeria.djnarutobluebird2020;

import android.widget.Toast;

final class Audioplayer_1599657739_b80412acf3_ShowLookupToast implements Runnable {
    final Audioplayer_1599657739_b80412acf3 screen;

    Audioplayer_1599657739_b80412acf3_ShowLookupToast(Audioplayer_1599657739_b80412acf3 screen) {
        this.screen = screen;
    }

    @Override
    public final void run() {
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
