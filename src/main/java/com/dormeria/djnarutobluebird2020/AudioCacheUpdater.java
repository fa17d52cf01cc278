package com.dormeria.djnarutobluebird2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. It
 * broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || !"com.dormeria.djnarutobluebird2020.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.KEY");
        Intent done = new Intent("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.ERROR");
        try {
            // A registered map is the one the service will use again, so the record goes there.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
            done.setAction("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
