package com.dormeria.djnarutobluebird2020;

import com.mpatric.mp3agic.ID3v1;

/** What a TrackLookup found: the file's tag, null when the file has none. */
final class TrackLookupResult {
    final ID3v1 tag;

    TrackLookupResult(ID3v1 tag) {
        this.tag = tag;
    }
}
