/*
 * Single-method callback through which a TrackInfo result is handed over.
 */
package com.dormeria.djnarutobluebird2020;

interface InfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
