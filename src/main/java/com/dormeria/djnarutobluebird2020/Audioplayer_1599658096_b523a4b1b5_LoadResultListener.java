package com.dormeria.djnarutobluebird2020;

/**
 * Load callback for one AudioItem. Results are passed to the outer class; only some errors are
 * recorded.
 */
final class Audioplayer_1599658096_b523a4b1b5_LoadResultListener implements LoadTask.ResultListener {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  final AudioItem item;

  Audioplayer_1599658096_b523a4b1b5_LoadResultListener(Audioplayer_1599658096_b523a4b1b5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    Audioplayer_1599658096_b523a4b1b5.handleLoadResult(this.outer, this.item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only an unreadable or missing file records the message. Any other code is dropped without
    // trace.
    if (code == TrackLookup.STATUS_UNREADABLE || code == TrackLookup.STATUS_NOT_FOUND) {
      this.outer.errorMessage = message;
    }
  }
}
