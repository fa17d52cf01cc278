/*
 * Single-method callback through which a TrackDetails result is handed over.
 */
package com.dormeria.djnarutobluebird2020;

interface TrackDetailsCallback {
    void onTrackDetails(TrackDetails result);
}
