/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the intent action: LOAD reads a file
 * through loadPlaylist, EXPAND builds a new playlist from the current one plus string-array
 * resources through a Playlist.PlaylistExpander, and SAVE writes the current playlist through
 * savePlaylist. The static currentPlaylist is shared state: loaded and expanded broadcasts replace
 * it, and EXPAND and SAVE read it, so they need an earlier load or a setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand, which flags the running loader or expander. Every status
 * change is also written to shared preferences, where static checks read it without a service
 * instance.
 */
package com.dormeria.djnarutobluebird2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599658096_b523a4b1b5_PlaylistManager extends IntentService {
    private static final String LOAD = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.action.CANCEL";
    /**
     * Resource ids of the four string arrays that EXPAND reads; a missing extra reads as 0 and is
     * passed to getStringArray unchanged.
     */
    private static final String EXTRA_FILES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANSION = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_NOT_LOADED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ERROR = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.broadcast.ERROR";
    private static final String PREFS_NAME = "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * The same filename key is used in request intents and in the loaded, not-loaded, saved and
     * error broadcasts.
     */
    private static final String PLAYLIST_FILENAME = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 turns off the staleness check in loadPlaylist.
     */
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String PLAYLIST_STATUS_EXTRA = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.STATUS";

    /**
     * One day; it applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Set in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread. The loader field is reused for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared by the whole process; the
     * broadcast methods and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Never cleared once set, so it stays true for the rest of this instance's life; LOAD and
     * EXPAND check it, SAVE does not.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1599658096_b523a4b1b5_PlaylistManager() {
        super("Audioplayer_1599658096_b523a4b1b5_PlaylistManager");
    }

    /**
     * Writes a max age of 0, so loads started this way are never judged stale.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(LOAD, null, context, Audioplayer_1599658096_b523a4b1b5_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME, path);
        intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while saving, so a save under way is left to finish; an
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is read here because onStartCommand runs on the main thread even while
            // onHandleIntent is busy with an earlier intent; waiting for the queue would be too
            // late.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop loading, if any.
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }

                // Stop expanding, if any.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id asks the service to stop even with intents still
                // queued; onDestroy then runs its own cancellation checks.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, still goes to the superclass, which queues it for
        // onHandleIntent; there CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (LOAD.equals(action)) {
                // Set before the path check, so isLoadingOrExpanding is true for the whole time
                // the file is read.
                setStatus(PlaylistStatus.LOADING);

                final String path = intent.getStringExtra(Audioplayer_1599658096_b523a4b1b5_PlaylistManager.PLAYLIST_FILENAME);
                // A missing extra gives one day; createLoadIntent always writes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(Audioplayer_1599658096_b523a4b1b5_PlaylistManager.PLAYLIST_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty path fails at once with ERROR_LOADING and no loader is created.
                if ((path == null) || ("").equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
                else {

                    final Playlist playlist = loadPlaylist(path, maxAgeMillisecs);

                    // A cancel wins over a result: a playlist loaded just before it is neither
                    // broadcast nor made current, although loadPlaylist has already passed it to
                    // AudioService. An expander left cancelled by an earlier EXPAND on this
                    // instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    }
                    else {
                        if (playlist == null) {
                            // The status extra tells receivers why: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING if the loader was cancelled
                            // without throwing.
                            broadcastPlaylistNotLoaded(path);
                        }
                        else {
                            // broadcastPlaylistLoaded also stores the playlist as currentPlaylist;
                            // the status stays FRESH as set in loadPlaylist.
                            broadcastPlaylistLoaded(path, playlist);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The local copy shadows the static field for the rest of this branch, so a
                // concurrent setCurrentPlaylist does not change the playlist being expanded.
                final Playlist currentPlaylist = Audioplayer_1599658096_b523a4b1b5_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String id = currentPlaylist.id;
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String path = intent.getStringExtra(Audioplayer_1599658096_b523a4b1b5_PlaylistManager.PLAYLIST_FILENAME);
                    // Only an empty string turns saving off; a null path with the flag set still
                    // reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfter = !(("").equals(path)) && intent.getBooleanExtra(Audioplayer_1599658096_b523a4b1b5_PlaylistManager.SAVE_AFTER_EXPANSION, false);

                    // Stop immediately if a cancel request already arrived.

                    final Playlist playlist;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    }
                    else if (currentPlaylist == null) {
                        playlist = null;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            playlist = null;
                        }
                        else {
                            // A new expander replaces the field each time, so CANCEL and onDestroy
                            // reach the one that is running now. The id and name come from the
                            // current playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander == null) {
                                playlist = null;
                            }
                            else {
                                // Each id must name a string-array resource; getStringArray throws
                                // Resources.NotFoundException otherwise.
                                final String[] files = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descriptionsId);
                                final String[] trackTypes = resources.getStringArray(trackTypesId);
                                // Folder, author, format and genre are copied so the expanded
                                // playlist keeps the current one's metadata.
                                expander.folder = currentPlaylist.folder;
                                expander.author = currentPlaylist.author;
                                expander.format = currentPlaylist.format;
                                expander.genre = currentPlaylist.genre;
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                                   .toPlaylist();
                            }
                        }
                    }

                    // The expanding may have been cancelled while it was running.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order: AudioService is told first, then the broadcast makes the result
                        // currentPlaylist, then the optional save runs, and its SAVING and SAVED
                        // statuses replace EXPANDED.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfter) {
                            savePlaylist(playlist, path);
                        }
                    } else {
                        // Reached when getResources returned null or expand(...).toPlaylist() gave
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            }
            else if (SAVE.equals(action)) {
                // Set before the checks in savePlaylist, so isSavingOrExpanding is true even if
                // the save then fails at once.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null one ends with ERROR_SAVING.
                final Playlist playlist = Audioplayer_1599658096_b523a4b1b5_PlaylistManager.currentPlaylist;
                final String path = intent.getStringExtra(Audioplayer_1599658096_b523a4b1b5_PlaylistManager.PLAYLIST_FILENAME);
                savePlaylist(playlist, path);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String path) {
        if ((playlist == null) || (path == null) || ("").equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds a save loader, which onDestroy leaves alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                // Only IOException is caught; on success the status becomes SAVED before the
                // broadcast that carries the path.
                loader.save(this, path);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(path);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
            }
        }
    }

    private Playlist loadPlaylist(final String path, long maxAgeMillisecs) {
        // Each load replaces the loader field so that CANCEL and onDestroy can reach it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // Taken before load, so the time spent reading does not add to the age. Example: with
            // a max age of one day (86,400,000 ms) and a file timestamp 100,000,000 ms before now,
            // the age exceeds the limit, the status becomes STALE and null is returned.
            final long now = System.currentTimeMillis();

            Playlist playlist = null;

            loader.load(this, path);

            // A loader cancelled without failing takes neither branch: the status stays LOADING
            // and null is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // A file older than maxAgeMillisecs is stale. A value of 0
                // means don't check the last modified time.
                long ageMillisecs = now - loader.timestamp;
                if ((maxAgeMillisecs > 0) &&
                        ((ageMillisecs < 0) ||
                                (ageMillisecs >  maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                }
                else {
                    // AudioService is told here, before onHandleIntent checks for cancellation.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            return playlist;
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own status.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void broadcastPlaylistNotLoaded(String path) {
        Intent response = new Intent();
        response.setAction(PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so it holds whatever loadPlaylist or
        // onHandleIntent set last.
        response.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        response.putExtra(PLAYLIST_FILENAME, path);
        localBroadcastManager.sendBroadcast(response);
    }

    private void broadcastPlaylistLoaded(String path, Playlist playlist) {
        if (playlist != null) {
            Intent response = new Intent();
            response.setAction(PLAYLIST_LOADED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            response.putExtra(PLAYLIST_FILENAME, path);
            response.putExtra(PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(response);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent response = new Intent();
            response.setAction(PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            response.putExtra(PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(response);
        }
    }

    private void broadcastPlaylistSaved(String path) {
        Intent response = new Intent();
        response.setAction(PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PLAYLIST_FILENAME, path);
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * Path and id are each optional; only non-null values are added, so receivers must allow for
     * either one missing.
     */
    private void broadcastError(String path, String id) {
        Intent response = new Intent();
        response.setAction(ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (path != null) {
            response.putExtra(PLAYLIST_FILENAME, path);
        }

        if (id!= null) {
            response.putExtra(PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(response);
    }

    /**
     * Every change is also persisted, so the static isLoadingOrExpanding, isExpanding and
     * isSavingOrExpanding checks can read it from any context.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the value is stored before the next
        // step runs.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            // Returns UNKNOWN when nothing was written yet; valueOf throws
            // IllegalArgumentException if the stored text is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Equals the leading part of the four action strings and five broadcast strings above, but not
     * of the extra keys.
     */
    public static String getActionPrefix() {
        return "com.dormeria.djnarutobluebird2020.Audioplayer_1599658096_b523a4b1b5.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets EXPAND and SAVE work on a playlist that this service did not load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored value, which stays after the service stops, so the answer is the last
     * status written by any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
