package com.dormeria.djnarutobluebird2020;

/**
 * What the audio cache knows of one file: play position, downloaded flag, status and local path.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int value;
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
