/*
 * Runnable for the Audioplayer_1599658096_b523a4b1b5 activity that removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.dormeria.djnarutobluebird2020;

import android.widget.Toast;

final class Audioplayer_1599658096_b523a4b1b5_ShowLookupToast implements Runnable {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  Audioplayer_1599658096_b523a4b1b5_ShowLookupToast(Audioplayer_1599658096_b523a4b1b5 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
