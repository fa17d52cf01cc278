/*
 * Reads tags with mp3agic on a new thread for each call and hands the outcome back through a
 * Handler on the main looper. The worker records a status and message while reading, then posts a
 * single Runnable that calls the Listener. A null result is the only failure signal, and only then
 * does onStatus come first.
 */
package com.dormeria.djnarutobluebird2020;

import android.os.Handler;
import android.os.Looper;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track's file off the main thread. On the main thread the listener then gets
 * onResult, with null when the file could not be read, after onStatus with a negative status that
 * tells why.
 */
final class TrackLookup {
    /**
     * The default status: it stays when the path is not a regular file, and the message is then
     * the path itself.
     */
    static final int STATUS_NOT_FOUND = -1;
    static final int STATUS_NOT_AUDIO = -2;
    static final int STATUS_UNREADABLE = -3;

    interface Listener {
        void onResult(TrackLookupResult track);

        void onStatus(String message, int status);
    }

    private TrackLookup() {
    }

    static void start(final String path, final Listener listener) {
        // Bound to the main looper whatever thread calls start, so the listener always runs on the
        // main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackLookupResult result = null;
                int status = STATUS_NOT_FOUND;
                String message = path;
                try {
                    // A missing path or a directory skips the read and leaves result null.
                    if (new File(path).isFile()) {
                        // A file without tags still gives a non-null result whose tag is null, so
                        // the listener gets no onStatus.
                        result = new TrackLookupResult(readTag(path));
                    }
                } catch (IOException e) {
                    status = STATUS_UNREADABLE;
                    message = e.toString();
                } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
                    status = STATUS_NOT_AUDIO;
                    message = e.toString();
                }
                // Final copies so the posted Runnable can read them.
                final TrackLookupResult found = result;
                final int failure = status;
                final String failureMessage = message;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a null result is preceded by onStatus, so the listener sees the
                        // reason before onResult(null).
                        if (found == null) {
                            listener.onStatus(failureMessage, failure);
                        }
                        listener.onResult(found);
                    }
                });
            }
        }, "TrackLookup").start();
    }

    /** The file's ID3v2 tag, else its ID3v1 tag, else null. */
    private static ID3v1 readTag(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        Mp3File mp3 = new Mp3File(path);
        // The ID3v2 tag is preferred; it is returned as an ID3v1 because mp3agic's ID3v2 type
        // extends ID3v1.
        if (mp3.hasId3v2Tag()) {
            return mp3.getId3v2Tag();
        }
        return mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
    }
}
