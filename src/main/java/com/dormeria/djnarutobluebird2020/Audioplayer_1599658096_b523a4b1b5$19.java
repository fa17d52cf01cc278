package com.dormeria.djnarutobluebird2020;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a toast in place of the info dialog.
 */
final class Audioplayer_1599658096_b523a4b1b5$19 implements Runnable {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  Audioplayer_1599658096_b523a4b1b5$19(Audioplayer_1599658096_b523a4b1b5 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
