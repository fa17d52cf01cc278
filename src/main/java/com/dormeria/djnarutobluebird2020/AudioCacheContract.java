package com.dormeria.djnarutobluebird2020;

/**
 * What an audio cache offers its clients.
 */
public interface AudioCacheContract {

    /** Told of every change of an item's status. */
    interface StatusListener {
        void onStatusChanged(String fileKey, CacheItem.CacheStatus status);
    }
}
