/*
 * Base activity for the player screens. onCreate builds the track grid, registers for its
 * PlaylistManager's three playlist broadcasts and then starts that manager's load service. A
 * PLAYLIST_NOT_LOADED reply leads to an expand request that also saves the result; a LOADED or
 * EXPANDED reply redraws the grid from getCurrentPlaylist. Subclasses supply the action prefix,
 * the load intent, the holder of the current playlist and the lookup that a tapped cell starts
 * once dialog 3 is up.
 */
package com.dormeria.djnarutobluebird2020;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the two player screens share: the grid of their playlist's tracks, and the playlist that
 * their own PlaylistManager loads, or on the first run expands from the bundled tracks and saves.
 * Tapping a track looks up its info; dialog 3 shows while the lookup runs and dialog 2 shows the
 * info.
 */
abstract class PlayerScreen extends Activity {
    /**
     * Prefix of every extra key sent to the manager, e.g. EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.dormeria.djnarutobluebird2020.PlaylistManager.extra.";

    /**
     * The grid's data: showTracks refills it and TrackAdapter reads it by position.
     */
    final List<AudioItem> items = new ArrayList<>();
    RecyclerView trackGrid;
    /** The text of dialog 2, made by the screen from its track fields. */
    String trackInfo = "";

    /**
     * Registered in onCreate and unregistered in onDestroy, so replies reach the screen only while
     * it exists.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED does not end with this suffix, so both LOADED and EXPANDED take the
            // else branch.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandBundledTracks();
            } else {
                // showTracks reads playlist.tracks, so getCurrentPlaylist must hold a playlist
                // when a LOADED or EXPANDED broadcast arrives.
                showTracks(getCurrentPlaylist());
            }
        }
    };

    /** The screen's PlaylistManager's load intent for the screen's playlist file. */
    abstract Intent createLoadIntent(String fileName);

    /**
     * Prepended to "broadcast.…" and "action.EXPAND", so it must match the names that the screen's
     * manager uses.
     */
    abstract String getActionPrefix();

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract void lookUpTrack(AudioItem item);

    /**
     * For a subclass named X this gives "X.playlist"; the same name is loaded on start and saved
     * after expanding, so the next start finds the file.
     */
    String playlistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackGrid = new RecyclerView(this);
        trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackGrid.setAdapter(new TrackAdapter());
        setContentView(trackGrid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // A filter matches an intent only when every category of the intent is in the filter, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering before the service starts means the receiver is already in place when the
        // manager replies.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFileName()));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** First run: a new playlist gets the bundled tracks and is saved, so the next start loads it. */
    private void expandBundledTracks() {
        // The new playlist takes the screen's class name as its id and the app name as its name.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.app_name)));
        Intent expand = new Intent(getActionPrefix() + "action.EXPAND");
        // The load intent names the screen's own PlaylistManager.
        expand.setComponent(createLoadIntent(null).getComponent());
        // Resource ids of four arrays read in parallel: entry i of each array becomes track i.
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "FILENAME", playlistFileName());
        // Saving makes the next start's load find the file instead of expanding again.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks(Playlist playlist) {
        // The list is rebuilt in full, so tracks dropped from the playlist also leave the grid.
        items.clear();
        for (Playlist.Track track : playlist.tracks) {
            // Track files are named relative to the app's own files.
            items.add(new AudioItem(track.title, new File(getFilesDir(), track.file).getPath()));
        }
        trackGrid.getAdapter().notifyDataSetChanged();
    }

    /**
     * Joins only non-empty values with newlines, e.g. ("A", null, "", "B") gives "A\nB"; with no
     * non-empty value it gives "".
     */
    static String lines(String... values) {
        List<String> shown = new ArrayList<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                shown.add(value);
            }
        }
        return TextUtils.join("\n", shown);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown when a cell is tapped.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2) {
            // The message is trackInfo as it is when the dialog is built, so the screen fills
            // trackInfo before it first shows dialog 2.
            return new AlertDialog.Builder(this).setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other id goes to the default handling.
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setPadding(16, 16, 16, 16);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the cell.
            return new RecyclerView.ViewHolder(cell) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The item is captured per bind, so a click looks up the track now in that cell.
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind because cells are reused for other
            // positions.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog is shown before the lookup starts.
                    showDialog(3);
                    lookUpTrack(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
