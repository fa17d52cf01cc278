package com.dormeria.djnarutobluebird2020;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH, one request at a time on the worker thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Each
 * broadcast carries the request's extras, so AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT
 * go back to the caller.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA_FROM_URI = "com.dormeria.djnarutobluebird2020.extra.FROM_URI";
    private static final String ACTION_CANCEL = "com.dormeria.djnarutobluebird2020.FileDownloader.action.CANCEL";

    /** URIs whose download is to stop, set on the main thread and read on the worker thread. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL must reach a running download, so it is taken here on the main thread; the queued
        // copy clears the mark once every request queued before it has been handled.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(fromUri);
            return;
        }
        File toFile = new File(intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            send(reply("DOWNLOADING", intent));
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dormeria.djnarutobluebird2020.extra.UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (unacceptable != null)
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (cancelled.contains(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // A PROGRESS broadcast at most every quarter second.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        lastProgress = System.currentTimeMillis();
                        send(reply("PROGRESS", intent)
                                .putExtra("com.dormeria.djnarutobluebird2020.extra.PROGRESS_BYTES", done)
                                .putExtra("com.dormeria.djnarutobluebird2020.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled.contains(fromUri)) {
                toFile.delete();
                send(reply("CANCELLED", intent));
            } else {
                send(reply("DOWNLOADED", intent));
            }
        } catch (IOException | RuntimeException e) {
            toFile.delete();
            send(reply("ERROR", intent).putExtra("com.dormeria.djnarutobluebird2020.extra.ERROR_MESSAGE",
                    (e.getMessage() != null) ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent reply(String name, Intent request) {
        Intent reply = new Intent("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast." + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
