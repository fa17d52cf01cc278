/*
 * Runs playlist load, expand and save requests on an IntentService worker thread and reports each
 * outcome through local broadcasts. Every step goes through setStatus, which keeps the status in a
 * volatile field and in shared preferences, so the static getStatus helpers can answer from any
 * context. A loaded or expanded playlist is handed to AudioService and then becomes the static
 * current playlist. Expand and save both start from that playlist, so one of those steps, or
 * setCurrentPlaylist, must come first. A cancel intent is caught in onStartCommand on the main
 * thread, which flags the loader and expander that the worker thread may be using.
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

public class Audioplayer_1599656348_ca914df2ec_PlaylistManager extends IntentService {
    /**
     * Loader from the latest load or save. It is volatile because onStartCommand and onDestroy
     * change its cancel mode on the main thread while onHandleIntent may be using it on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander from the latest expand request, kept so that a cancel or a destroy can stop it
     * while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status given to setStatus. The broadcast helpers send its name,
     * so setStatus must run before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent. Nothing in this class clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance within the process. It is written by the
     * loaded and expanded broadcasts and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist; // the playlist last loaded or expanded
    /**
     * Name of the preferences file that holds the status. getPrefix returns it with a trailing
     * dot.
     */
    private static String PREFS_NAME = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager";
    private static String ACTION_LOAD = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.action.LOAD";
    private static String ACTION_SAVE = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.action.SAVE";
    private static String ACTION_EXPAND = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.action.EXPAND";
    private static String ACTION_CANCEL = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.action.CANCEL";
    private static String BROADCAST_PLAYLIST_LOADED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_ERROR = "com.dormeria.djnarutobluebird2020.Audioplayer_1599656348_ca914df2ec.PlaylistManager.broadcast.ERROR";
    private static String EXTRA_FILENAME = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_PLAYLIST_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.PLAYLIST_ID";
    private static String EXTRA_FILES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_STATUS = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.STATUS";
    /**
     * Key under which the status enum's name is stored in those preferences.
     */
    private static String PREF_STATUS = "STATUS";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1599656348_ca914df2ec_PlaylistManager() {
        super("Audioplayer_1599656348_ca914df2ec_PlaylistManager");
    }

    /**
     * Builds a load request for the given file. A max age of 0 makes loadPlaylist accept the saved
     * playlist however old it is, instead of the one-day default that onHandleIntent uses when the
     * extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1599656348_ca914df2ec_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the playlist is
     * young enough. Otherwise it returns null and leaves the reason in status. Example: with a max
     * age of one day (86,400,000 ms) and a playlist saved 90,000,000 ms before now, the age
     * exceeds the limit, so status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist pl = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Age is measured from the moment before the load began. Example: now 10,000
                    // and timestamp 4,000 give an age of 6,000. A timestamp later than now gives a
                    // negative age, which is rejected unless the max age is non-positive.
                    long age = now - storage.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                        pl = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here. currentPlaylist is only set
                        // later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * A null playlist or a null or empty filename becomes ERROR_SAVING plus an error broadcast,
     * without creating a loader.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // While this loader is in use, status is SAVING, so onDestroy leaves it uncancelled.
        storage = new Playlist.PlaylistLoader(pl);
        if (storage == null) {
            return;
        }

        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change goes to both the field and the preferences, so the static queries see the same
     * state this instance broadcasts.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    private void saveStatus(String key, PlaylistStatus s) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * A missing key yields UNKNOWN. Stored values are enum names written by saveStatus, which
     * valueOf maps back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            String status = sp.getString(PREF_STATUS, s.name());
            s = PlaylistStatus.valueOf(status);
        }
        return s;
    }

    /**
     * These helpers read the persisted status, so they answer even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus s = getStatus(cw);
        return (s == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Every broadcast helper depends on the manager created here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * On shutdown, this cancels a pending or running loader unless status is SAVING, and always
     * cancels an expander that is still pending or running.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename = null;
                // The one-day default applies only when the intent lacks the extra.
                // createLoadIntent always supplies 0.
                long max_age_millisecs = DateUtils.DAY_IN_MILLIS;

                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // pl is null unless the load produced a fresh playlist. In that case status is
                // NOT_FOUND, STALE, ERROR_LOADING or still LOADING after a cancel.
                Playlist pl = loadPlaylist(filename, max_age_millisecs);

                // Any cancel flag, including one left on an expander by an earlier expand request,
                // is reported as CANCELLED_LOADING through the error broadcast, even when pl was
                // loaded.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null) {
                    broadcastPlaylistLoaded(filename, pl);
                } else {
                    // Here status already holds the reason the load produced nothing.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                Playlist pl = null;
                Playlist expanded;
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int track_types_res_id = 0;
                String filename = null;
                boolean save = false;
                String plid = null;

                setStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist must have been set by an earlier load, expand or
                // setCurrentPlaylist call. Otherwise the request ends as ERROR_EXPANDING.
                pl = currentPlaylist;   // Start from the current playlist
                if (pl != null) {
                    // The id is kept so the final error broadcasts can name the source playlist.
                    plid = pl.id;   // Save playlist id from original Playlist
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id should name a string-array resource. A missing extra yields 0.
                files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save is only requested when the filename is not the empty string.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    expanded = null;
                    return;
                } else if (pl != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander keeps the original id and name, and the lines below
                        // copy over the remaining metadata.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(files_res_id);
                            String[] titles = res.getStringArray(titles_res_id);
                            String[] descriptions = res.getStringArray(descriptions_res_id);
                            String[] track_types = res.getStringArray(track_types_res_id);

                            // Use information from the old Playlist to create the new Playlist
                            expander.description = pl.description;
                            expander.category = pl.category;
                            expander.author = pl.author;
                            expander.imageUrl = pl.imageUrl;
                            expanded = expander.expand(files, titles, descriptions, track_types).toPlaylist();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }

                // Cancellation is checked before the result, so a cancel that arrives during
                // expand is reported as CANCELLED_EXPANDING even if a playlist was produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plid);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is AudioService first, then the broadcast that makes the expanded
                    // playlist current, then the optional save, whose own saved or error broadcast
                    // comes afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, plid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Status is set to SAVING here and again in savePlaylist. The save writes whatever
                // currentPlaylist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before super.onStartCommand hands the intent on. A cancel
     * therefore takes effect while the worker is busy: it flags the shared loader and expander,
     * then stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;   // Cancel loading/expanding/saving
            if (storage != null) {
                storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;   // Cancel ongoing load/save
            }
            if (expander != null) {
                expander.cancel();   // Cancels ongoing expansion
            }
            stopSelf();   // Stop the service
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other components set or replace the playlist that expand and save work from.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * pl becomes the current playlist before sending. The intent carries only the filename and id,
     * and the playlist object itself is reachable through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist pl) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(pl);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell NOT_FOUND, STALE, ERROR_LOADING and a bare cancel
        // apart.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Like the loaded broadcast, this one makes pl current first, but it carries only the id and
     * no filename.
     */
    private void broadcastPlaylistExpanded(Playlist pl) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(pl);
        i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The error broadcast always carries the status name. It adds the filename and playlist id
     * only when they are non-null, so receivers can check whether each extra is present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
