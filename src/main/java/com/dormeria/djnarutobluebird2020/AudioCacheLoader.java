package com.dormeria.djnarutobluebird2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR. The request's
 * extras (FILENAME, MERGE_AND_DELETE) go back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
        String result = "com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent done = new Intent(result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
