package com.dormeria.djnarutobluebird2020;

/**
 * The 1599658096 screen's name for a TrackLookup: the same reading, reported as a LoadResult or
 * as onError with the lookup's negative status.
 */
final class LoadTask {

    interface ResultListener {
        void onResult(LoadResult result);

        void onError(String message, int code);
    }

    private LoadTask() {
    }

    static void start(String path, final ResultListener listener) {
        TrackLookup.start(path, new TrackLookup.Listener() {
            @Override
            public void onResult(TrackLookupResult track) {
                listener.onResult((track != null) ? new LoadResult(track.tag) : null);
            }

            @Override
            public void onStatus(String message, int status) {
                listener.onError(message, status);
            }
        });
    }
}
