/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread. CANCEL is handled in onStartCommand on the main thread, so it can stop work that is
 * already under way. Each step records its PlaylistStatus both in a field and in private
 * SharedPreferences, which lets the static getStatus helpers answer for any component without a
 * reference to the service. The static currentPlaylist passes the playlist from one request to the
 * next: LOAD and EXPAND set it, and EXPAND and SAVE read it. Results go out as local broadcasts
 * that carry the filename, the playlist id or the status name.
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

public class Audioplayer_1599657739_b80412acf3_PlaylistManager
  extends IntentService
{
  /**
   * Mirror of the last status passed to setStatus; broadcastError and onDestroy read it here
   * instead of reading SharedPreferences. It is volatile because onDestroy runs on the main thread
   * while setStatus runs on the worker.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by every load and every save. onStartCommand and onDestroy flag it cancelled from the
   * main thread while the worker may still be inside load.
   */
  private volatile Playlist.PlaylistLoader playlistFileLoader;
  /**
   * Static, so it outlives any single service instance within the process and carries the playlist
   * from a LOAD to a later EXPAND or SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Kept after expand returns, so the isCancelled check that follows and the cancel calls in
   * onStartCommand and onDestroy can still reach it.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL in onStartCommand and never cleared, so every later LOAD or EXPAND
   * handled by the same instance also ends as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  
  public Audioplayer_1599657739_b80412acf3_PlaylistManager()
  {
    super("Audioplayer_1599657739_b80412acf3_PlaylistManager");
  }
  
  /**
   * Builds a LOAD request with a maximum age of 0, which makes loadPlaylist skip the staleness
   * test and accept a file of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.LOAD", null, context, Audioplayer_1599657739_b80412acf3_PlaylistManager.class);
    intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. If the loader
   * is cancelled, the status is left at LOADING here; a failed load is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFileLoader = new Playlist.PlaylistLoader();
    if (this.playlistFileLoader != null) {
      try
      {
        // Sampled before load, so the age is measured from the start of the read. Example: with
        // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the age is over the
        // limit, so the status is STALE and the result is null.
        long now = System.currentTimeMillis();
        this.playlistFileLoader.load(this, fileName);
        if ((!this.playlistFileLoader.isCancelled()) && (!this.playlistFileLoader.hasFailed()))
        {
          long age = now - this.playlistFileLoader.timestamp;
          // A negative age, meaning the timestamp is later than now, also counts as stale. With
          // maxAgeMillis at 0 or less, neither case is tested.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistFileLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist here, before onHandleIntent stores it in
            // currentPlaylist and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (this.playlistFileLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
        // apart from a read error.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // This preferences name must match the one in saveStatus, or readers never see the written
    // status.
    SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager", Context.MODE_PRIVATE);
    // With no stored key the answer is UNKNOWN. A stored string that is not a PlaylistStatus name
    // makes valueOf throw IllegalArgumentException.
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Action strings append "action." to this prefix and broadcast strings append "broadcast."; the
   * extra keys use a different prefix that does not start with this one.
   */
  public static String getActionPrefix()
  {
    return "com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Each call reads SharedPreferences afresh, so the answer reflects the last status committed by
   * setStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus playlistStatus = getStatus(wrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is not flagged cancelled, so a save in progress is
    // left to finish. A load that is running or pending is flagged.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFileLoader != null) && ((this.playlistFileLoader.isRunning()) || (this.playlistFileLoader.isPending())))
    {
      this.playlistFileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending()))) {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an ERROR
    // broadcast. With a null filename that broadcast carries no FILENAME extra.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // SAVING is stored first, so isSavingOrExpanding reports true for the whole write.
      setStatus(PlaylistStatus.SAVING);
      this.playlistFileLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFileLoader == null) {
        return;
      }
      try
      {
        this.playlistFileLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        // An IOException falls through to the error status below instead of returning.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field serves this instance's broadcasts, and the preferences serve the static queries,
    // so both are updated together.
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the status is stored before the worker moves on to any
        // broadcast that follows.
        editor.commit();
      }
    }
  }
  
  /**
   * Puts the current status name in the STATUS extra, so callers must call setStatus first.
   * fileName and playlistId are added only when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    Playlist playlist;
    if (intent != null)
    {
      String playlistFile;
      long maxAge;
      String filename;
      Intent broadcast;
      Resources resources;
      String[] files;
      String[] titles;
      String[] descriptions;
      String[] trackTypes;
      String playlistId;
      int filesResId;
      int titlesResId;
      int descriptionsResId;
      int trackTypesResId;
      boolean saveAfterExpanding;
      String action = intent.getAction();
      if ("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before the read, so isLoadingOrExpanding is true while the read runs.
        setStatus(PlaylistStatus.LOADING);
        playlistFile = intent.getStringExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME");
        // The default of one day applies only when the extra is missing.
        // createLoadIntent always sends 0.
        maxAge = intent.getLongExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((playlistFile != null) && (!"".equals(playlistFile)))
        {
          playlist = loadPlaylist(playlistFile, maxAge);
          // Checked before the null test, so a cancelled load reports CANCELLED_LOADING instead of
          // PLAYLIST_NOT_LOADED. The expander test also sees an expander left over from an earlier
          // EXPAND in this instance.
          if ((this.cancelled) || ((this.playlistFileLoader != null) && (this.playlistFileLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFile, null);
            return;
          }
          if (playlist != null)
          {
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
              // sees the new playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME", playlistFile);
              broadcast.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
              return;
            }
          }
          else
          {
            broadcast = new Intent();
            broadcast.setAction("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcast.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME", playlistFile);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(playlistFile, null);
        return;
      }
      if ("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.EXPAND".equals(action))
      {
        // EXPANDING is stored even when there is no source playlist; that case ends below as
        // ERROR_EXPANDING with neither a filename nor an id.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          playlistId = sourcePlaylist.id;
          // A missing resource-id extra defaults to 0, which is not a valid resource id, so
          // getStringArray would throw Resources.NotFoundException.
          filesResId = intent.getIntExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesResId = intent.getIntExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          playlistFile = intent.getStringExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME");
          // An empty filename turns saving off but a null filename does not. A null FILENAME with
          // SAVE_AFTER_EXPANDING set to true therefore reaches savePlaylist and ends as
          // ERROR_SAVING.
          saveAfterExpanding = !"".equals(playlistFile)
              && intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          // A CANCEL received before expansion starts stops here, before any resources are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            playlist = null;
            return;
          }
          else if (sourcePlaylist == null)
          {
            playlist = null;
          }
          else
          {
            resources = getResources();
            if (resources == null)
            {
              playlist = null;
            }
            else
            {
              // The source's id and name go in through the constructor, and creator, location,
              // info and image are copied below before expand runs.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                files = resources.getStringArray(filesResId);
                titles = resources.getStringArray(titlesResId);
                descriptions = resources.getStringArray(descriptionsResId);
                trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.creator = sourcePlaylist.creator;
                this.playlistExpander.location = sourcePlaylist.location;
                this.playlistExpander.info = sourcePlaylist.info;
                this.playlistExpander.image = sourcePlaylist.image;
                playlist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
              else
              {
                playlist = null;
              }
            }
          }
          // A cancel that arrives during expand is caught here and reported with the source id,
          // even if expand still produced a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            // The status becomes EXPANDED and AudioService is notified before currentPlaylist is
            // replaced and PLAYLIST_EXPANDED is sent.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              broadcast = new Intent();
              broadcast.setAction("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // The save moves the status on from EXPANDED to SAVING and then to SAVED or
            // ERROR_SAVING, and it sends its own broadcast.
            if (saveAfterExpanding) {
              savePlaylist(playlist, playlistFile);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        if ("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          filename = intent.getStringExtra("com.dormeria.djnarutobluebird2020.PlaylistManager.extra.FILENAME");
          // savePlaylist sets SAVING again, and a null currentPlaylist ends as ERROR_SAVING.
          savePlaylist(currentPlaylist, filename);
          return;
        }
        // CANCEL needs no work here, because onStartCommand already acted on it when it arrived.
        if ("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.CANCEL".equals(action)) {}
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      // This runs on the main thread as each intent arrives, before it is queued, so a CANCEL
      // reaches the loader and expander while the worker may still be busy with an earlier intent.
      String action = intent.getAction();
      if ("com.dormeria.djnarutobluebird2020.Audioplayer_1599657739_b80412acf3.PlaylistManager.action.CANCEL".equals(action))
      {
        // The flag covers work that has not yet created a loader or expander, and the two cancel
        // calls cover work already running.
        this.cancelled = true;
        if (this.playlistFileLoader != null) {
          this.playlistFileLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (this.playlistExpander != null) {
          this.playlistExpander.cancel();
        }
        // Stopping leads to onDestroy, which cancels again whatever is still running or pending.
        stopSelf();
      }
    }
    // The CANCEL intent still goes to the superclass and is queued like any other intent.
    return super.onStartCommand(intent, flags, startId);
  }
}
