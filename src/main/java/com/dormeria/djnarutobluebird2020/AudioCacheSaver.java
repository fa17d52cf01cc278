package com.dormeria.djnarutobluebird2020;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache that AudioCacheService registered under FILENAME to that file, and broadcasts
 * SAVED or ERROR with FILENAME. It is started with startForegroundService, so it goes into the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's helper services, on the service's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(R.id.audio_cache_notification, notification(this));
        String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
        String result = "com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
