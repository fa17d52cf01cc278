package com.dormeria.djnarutobluebird2020;

/**
 * Load callback for one AudioItem. Results are passed to the outer class; only some errors are
 * recorded.
 */
final class Audioplayer_1599658096_b523a4b1b5$16 implements LoadTask.ResultListener {

  final Audioplayer_1599658096_b523a4b1b5 outer;

  final AudioItem item;

  Audioplayer_1599658096_b523a4b1b5$16(Audioplayer_1599658096_b523a4b1b5 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(LoadResult result) {
    Audioplayer_1599658096_b523a4b1b5.handleLoadResult(this.outer, this.item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 record the message. Any other code is dropped without trace.
    if (code == -3 || code == -1) {
      this.outer.errorMessage = message;
    }
  }
}
