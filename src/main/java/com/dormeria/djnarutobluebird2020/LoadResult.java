package com.dormeria.djnarutobluebird2020;

import com.mpatric.mp3agic.ID3v1;

/** What a LoadTask found: the file's tag, null when the file has none. */
final class LoadResult {
    final ID3v1 tag;

    LoadResult(ID3v1 tag) {
        this.tag = tag;
    }
}
