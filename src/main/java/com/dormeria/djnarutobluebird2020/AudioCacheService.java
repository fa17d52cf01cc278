/*
 * Keeps the active audio cache map and the name of the cache file it belongs to, and hands cache
 * work to other services through intents. Clients send actions to onStartCommand or call the
 * public methods through the binder. Downloads go to FileDownloader, cache files are read by
 * AudioCacheLoader and written by AudioCacheSaver, and a download that belongs to a cache file
 * other than the current one is passed to AudioCacheUpdater. Four inner receivers are registered
 * in onCreate and unregistered in onDestroy. They take those services' local broadcasts, update
 * the map and the bookkeeping fields, and re-broadcast results under the AudioCache.broadcast
 * actions. A static registry keyed by file name holds maps between switches, while
 * pendingDownloads and activeDownloads decide when the service saves and leaves the foreground.
 */
package com.dormeria.djnarutobluebird2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Audio caching service.
 *   Keeps the current audio file cache map. Cache files are loaded by {@link AudioCacheLoader}
 *   and saved by {@link AudioCacheSaver}.
 *
 *   Downloads are started with {@link FileDownloader}; downloaded files belonging to another
 *   cache file are recorded by {@link AudioCacheUpdater}. Their broadcasts are monitored
 *   while the service is running, and results are sent as local broadcasts.
 */
public class AudioCacheService extends Service
 implements AudioCacheContract {

    // Local Broadcast Manager.
    LocalBroadcastManager localBroadcastManager;

    /**
     * URLs of downloads this service started or saw start. The set is created lazily by
     * addPendingDownload and set back to null each time it becomes empty, so null here means
     * nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate and used to post download progress under the same id as the foreground
     * notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so every progress update edits one
     * notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each decrement site resets a negative result to 0, and reaching 0 is the moment the cache is
     * saved and the foreground notification is removed.
     */
    private int activeDownloads;

    // Name of the current cache file and of the one queued to be loaded after a save.
    private String currentFileName = "";
    /**
     * Consumed by the saver receiver, which starts this load after any save result. It is also
     * cleared by loadFile and by the loader receiver once that name is being loaded or has loaded.
     */
    private String queuedFileName = "";

    /**
     * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
     * selectCache and in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Attached to each map that becomes current, so deletions the map reports are turned into
     * local broadcasts from this service.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String filePath, boolean result) {
            // On success, DELETED is sent with the URI and path. On failure, ERROR is sent with a
            // localized message naming the path, keyed by the URI.
            if (result) {
                notifyDeleted(fromUri, filePath);
            } else {
                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Begins as an empty map without a status listener; onCreate attaches cacheStatusListener, and
     * selectCache replaces the map when a cache file is chosen.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);

    // download status listeners
    private AudioCacheContract.StatusListener cacheStatusListener = new AudioCacheContract.StatusListener() {
        @Override
        public final void onStatusChanged(String fileKey, CacheItem.CacheStatus newStatus) {
            // Stamping the change time here means any status update makes hasUnsavedChanges true
            // until the next successful save, so saveIfChanged will write the cache.
            lastCacheChangeTime = System.currentTimeMillis();

            // Status Broadcast
            Intent intent = new Intent();
            intent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name, so listeners get a plain string
            // rather than a serialized enum.
            intent.putExtra("com.dormeria.djnarutobluebird2020.extra.STATUS", newStatus.name());
            intent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILE", fileKey);
            localBroadcastManager.sendBroadcast(intent);

            // inform listener directly as well
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(fileKey, newStatus);
            }
        }
    };
    private AudioCacheContract.StatusListener externalStatusListener;

    // Downloaded and cancelled file broadcast receiver.
    private FileDownloaderReceiver downloaderReceiver;
    // Cache file saved broadcast receiver.
    private AudioCacheSaverReceiver saverReceiver;
    // Cache file loaded broadcast receiver.
    private AudioCacheLoaderReceiver loaderReceiver;
    // Cache file updated broadcast receiver.
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock millis of the last successful save of savingFileName; it is set only on SAVED, so
     * a cancelled or failed save leaves the cache counted as changed.
     */
    private long lastSavedTime;
    /**
     * Set by status changes, merges and loads. Both timestamps start at 0, so a new instance
     * reports no unsaved changes until one of those happens.
     */
    private long lastCacheChangeTime;

    /**
     * Name handed to AudioCacheLoader and not yet answered. loadFile refuses to start the same
     * name again until the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
     * for that name.
     */
    private String loadingFileName;
    /**
     * Name handed to AudioCacheSaver and not yet answered. startSaver ignores further saves of
     * this name until the saver receiver clears it.
     */
    private String savingFileName;

    /**
     * Static, so registered maps outlive a single service instance and can be found again by name.
     * It is a ConcurrentHashMap, which rejects null keys and values, which is why registerCache
     * drops empty names and turns a null cache into a removal.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    /**
     * Registering a map under a name replaces any earlier map for that name, while passing null
     * for the map removes the entry. A null or empty name changes nothing.
     */
    public static void registerCache(final String fileName, final AudioCacheMap cache) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        // The registry is created on first use; until then getCache returns null for every name.
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (audioCaches == null) {
            return;
        }
        if (cache == null) {
            audioCaches.remove(fileName);
        } else {
            audioCaches.put(fileName, cache);
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when no map is
     * stored under the key.
     */
    public static AudioCacheMap getCache(String fileKey) {
        if ((fileKey == null) || (fileKey.length() <= 0) || audioCaches == null) {
            return null;
        }
        return audioCaches.get(fileKey);
    }

    /**
     * Writes a persistent "notfound_" flag for the name into the private preferences file named by
     * TAG. loadAndMerge reads that flag and will not request a merge of the name again. The flag
     * is set when a merge load finds no file and after a merged file has been deleted.
     */
    private static void markFileNotFound(final Context context, final String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);
        // apply writes asynchronously, so the flag is visible in memory at once and reaches
        // storage later.
        editor.apply();
    }

    /**
     *  Starts {@link AudioCacheSaver} to save the given cache under the given file name
     */
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        // Does nothing without a name or a map, and does nothing while a save of the same name is
        // still outstanding in savingFileName.
        if ((fileName == null) || (fileName.length() <= 0) || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)){
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so it can be looked up by
        // that name through getCache.
        registerCache(fileName, cache);
        saveIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
        savingFileName = fileName;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Makes fileName the current cache file. If no map is registered under it, a fresh empty map
     * is registered and a disk load is requested; the previous current items are dropped whatever
     * loadAndMerge says. If a map is registered, it receives this service's listeners, absorbs the
     * current items when loadAndMerge is true and it is a different map, and becomes current.
     * currentFileName changes immediately in both cases.
     */
    private void selectCache(final String fileName, final boolean loadAndMerge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // The loader's LOADED answer is accepted only when its name equals currentFileName,
            // which is assigned at the end of this method.
            loadFile (fileName);
        } else {
            cache.deleteListener = cacheDeleteListener;
            cache.statusListener = cacheStatusListener;
            if (loadAndMerge && (currentCache != null) && (cache != currentCache)) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = fileName;
    }

    /**
     *  Saves the current cache map under the given file name.
     * @param fileName name of the cache file
     */
    private void saveCacheFile(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     *  Find out if a requested file is already being downloaded
     */
    final boolean isPendingDownload(String fileLocationUrl) {
        // Null-safe: a null set or a null URL both give false.
        return (pendingDownloads != null) && (fileLocationUrl != null) &&
                (pendingDownloads.contains(fileLocationUrl));
    }

    /**
     *  Marks a url as being downloaded
     */
    private void addPendingDownload(String fileLocationUrl) {
        if (pendingDownloads == null) {
            // ArraySet is created on demand; adding a URL already present leaves a single entry.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileLocationUrl);
    }

    /**
     *  Starts {@link AudioCacheLoader} for the given cache file unless it is already being loaded
     */
    final void loadFile(String fileName) {
        // A null or empty name does nothing, and a name already in loadingFileName returns early,
        // so one name is never loaded twice at once.
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(loadIntent);
        // Starting the load dequeues the name, so the saver receiver will not start it again after
        // the next save.
        if (fileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    public final void loadAndMerge(final String fileName) {

        // The name must not be null, since length() is called before any other check.
        if (fileName.length() > 0) {

            // Requests a merge-and-delete load. When the loader answers, the loader receiver
            // merges the current items into the loaded map, makes that map current, deletes the
            // file and flags it. Names flagged by markFileNotFound and the current file name are
            // skipped. No loadingFileName entry is made, so these loads are not deduplicated.
            boolean fileNotFound = false;

            // check if the file was previously not found
            if ((fileName.length() > 0)) {
                SharedPreferences prefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + fileName, false);
                }
            }

            if (!fileNotFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
                loadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Carries the source URI in FROM_URI and the local path in TO_PATH. It is sent for downloads
     * of the current cache and again when AudioCacheUpdater reports a download recorded in another
     * cache file.
     */
    final void notifyDownloaded(String fileName, String filePath){
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fileName);
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    /**
     *  Service asynchronous run completion broadcasts
     */
    final void notifyDeleted (String fileName, String filePath){
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fileName);
        deletedIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void notifyLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void notifyCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Generic error carrying an empty FILE extra and no message. It is used for loader and saver
     * failures and for download errors that come without a message.
     */
    final void notifyError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent by startDownload instead of starting a download when the item is flagged downloaded and
     * its file still exists.
     */
    private void notifyAlreadyInCache(String fileName, String filePath){
        Intent intent = new Intent();
        intent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fileName);
        intent.putExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as notifyError; the two differ only in the extras, and this one
     * carries the message and the URI or path in FILE.
     */
    final void notifyErrorMessage(String filePath, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILE", filePath);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Performs audio caching commands sent by a client.
     * @param intent Command and information passed from a client.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId ) {
        // Requires an intent that has an action, since getAction() is compared with equals
        // directly.
        String action = intent.getAction();
        if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.START")) {
            // nothing done at service start
        } else if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty the
            // name stays empty and startSaver ignores it.
            if (((fileName == null) || (fileName.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true the save runs only when a change is newer than the last
            // save. For example, a change time of 5000 and a saved time of 4000 saves, while 4000
            // and 5000 does not. Without the extra the save always runs.
            boolean saveIfModified = intent.getBooleanExtra(
                    "com.dormeria.djnarutobluebird2020.extra.ONLY_IF_CHANGED", false);
            if (!saveIfModified || this.hasUnsavedChanges()) {
                saveCacheFile(fileName);
            }
        } else if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
            // Same fallback as for saving: an empty name with no current file reaches loadFile,
            // which ignores it.
            if (((fileName == null) || (fileName.length() == 0))
                    && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.SET_ITEM")) {
            // nothing done for this action
        } else if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY_INTENT");

            // The boolean result of startDownload is dropped. Failures such as no network produce
            // no broadcast from here.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dormeria.djnarutobluebird2020.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {

        // The broadcast manager is set first because every notify method and the status listener
        // send through it.
        super.onCreate();
        // get a shared instance of local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later the "audio_cache" channel must exist before getNotificationBuilder's
        // notifications can be shown. It is low importance, hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the EMPTY sentinel, so the listener assignment below always has a
        // real map to modify.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheDeleteListener);
        }
        currentCache.statusListener = cacheStatusListener;

        // initialize and register downloaded file broadcast receiver
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter(
                    "com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.DOWNLOADED");

            downloadFilter.addAction("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save outstanding, so the first startSaver call for any name is
                // not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // Starts with no load outstanding, so the first loadFile call for any name
                // proceeds.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no result broadcast reaches this instance while it
        // is being torn down.
        if (downloaderReceiver != null) {
            // unregister downloaded file receiver
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            // unregister cache saved receiver
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            // unregister cache loaded receiver
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            // unregister cache updated receiver
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This runs after the saver receiver is gone, so the SAVED answer to this save is never
        // received here and lastSavedTime is not updated.
        saveIfChanged();

        // Listeners are detached because the map may remain in the static registry, where its
        // listeners would keep referring to this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the broadcast's MERGE_AND_DELETE
     * extra. A merge load, requested through loadAndMerge, folds the current items into the loaded
     * map, adopts that map, deletes the file and flags it. A normal load, requested through
     * loadFile, is accepted only for currentFileName and is routed through selectCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                // A LOADED broadcast with no name is ignored in both modes.
                if ((fileName == null) || (fileName.length() == 0)) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean result = false;
                    // A merge into the file that is already current is skipped, and no broadcast
                    // is sent for it.
                    if ((fileName.length() > 0)
                            && !fileName.equals(currentFileName)) {
                        // If no map is registered under the loaded name, result stays false and
                        // nothing is merged or announced.
                        AudioCacheMap cache = getCache(fileName);
                        if (cache != null) {
                            if (cache != null) {
                                cache.deleteListener = cacheDeleteListener;
                                cache.statusListener = cacheStatusListener;
                                if ((cache != currentCache) && (currentCache != null)) {
                                    // transfer items from current cache to the one just loaded
                                    cache.mergeFrom(currentCache);
                                }
                                // The loaded map becomes current and is registered under
                                // currentFileName. The current name therefore now maps to the
                                // merged contents, while the loaded file's own registry entry is
                                // removed below.
                                currentCache = cache;
                                registerCache(currentFileName, currentCache);
                            }

                            // delete the loaded cache file
                            File fileToDelete = getFileStreamPath(fileName);
                            final String fileNameToDelete = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                    @Override
                                    public final void onResult(boolean isSuccess) {
                                    }
                                }).execute(new String[]{fileNameToDelete});
                            }
                            // Flagging the name makes a later loadAndMerge for it do nothing;
                            // removing it from the registry stops getCache from returning the
                            // merged map under the old name.
                            markFileNotFound(AudioCacheService.this, fileName);
                            if (audioCaches != null) {
                                audioCaches.remove(fileName);
                            }
                            result = true;
                        }
                    }

                    // broadcast results
                    if (result) {
                        // Marking a change makes the merged map count as unsaved, so the next
                        // saveIfChanged writes it under the current file name.
                        lastCacheChangeTime = System.currentTimeMillis();
                        // notify listeners of the new cache
                        notifyLoaded(fileName);
                    }
                } else {
                    // loaded current cache
                    if (fileName.equals(currentFileName)) {
                        // With a map registered under the name, selectCache takes its second
                        // branch: it reattaches the listeners and, if that map is not the current
                        // one, merges the current items into it.
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastCacheChangeTime = System.currentTimeMillis();
                        // notify listeners of the new cache
                        notifyLoaded(fileName);
                        // Clearing the name lets a later loadFile for it start a new load.
                        loadingFileName = "";
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                // Only the load in progress is reported as cancelled; clearing it allows a retry.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is flagged silently, so loadAndMerge stops asking
                // for it. In normal mode it produces a generic error and no flag, so a later
                // loadFile may try again.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && fileName.equals(loadingFileName)) {
                    notifyError();
                    loadingFileName = "";
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored and not flagged, so a later loadAndMerge for
                // the same name is attempted again.
                if (!mergeAndDelete) {
                    if ((fileName != null) && fileName.equals(loadingFileName)) {
                        notifyError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * belonging to a cache file other than the current one. The URI arrives in KEY and the path in
     * PATH, the extras that receiver put on the update intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if ("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {

                // use file name from this broadcast
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.PATH");
                    boolean doAutoplay = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired when requested; a CanceledException is
                    // swallowed, so a target that no longer exists just means no autoplay.
                    if (doAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the downloader receiver already removed the URI while handling DOWNLOADED
                    // for a tracked item, this takes the else branch, so activeDownloads is not
                    // lowered twice. In that case only a second DOWNLOADED broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        --activeDownloads;
                        // Example: with one download left the count drops from 1 to 0, the current
                        // cache is saved if changed, and stopForeground(true) removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                // A cancelled or failed update only settles the pending and foreground
                // bookkeeping; no broadcast is sent for it.
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Matches saver results against savingFileName and ignores answers for any other name. Every
     * outcome clears savingFileName so the next startSaver can run, and then starts a waiting
     * queued load. A load queued behind a save therefore waits for any result, not only success.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // update timestamp
                    lastSavedTime = System.currentTimeMillis();
                    // broadcast the save to all listening objects
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        // The queue is also cleared here because loadFile returns early, leaving
                        // the name set, when that name is already loading.
                        queuedFileName = "";
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    notifyError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast concerns the current cache when its
     * AUDIO_CACHE_FILENAME equals currentFileName or its URI is tracked by the current map; only
     * then are item status, pending state and activeDownloads changed. A DOWNLOADED broadcast for
     * another cache file is also passed to AudioCacheUpdater so that file records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.AUDIO_CACHE_FILENAME");
            // The current-file check uses currentFileName at delivery time. A download started
            // before setCurrentFile switched files is therefore treated as foreign unless the new
            // map tracks its URI.
            final boolean isCurrentFile = (cacheFileName != null) && cacheFileName.equals(currentFileName);
            if ("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // DOWNLOADING only updates status and pending state. activeDownloads is raised
                    // solely by startDownload through showForegroundNotification.
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Downloads started by startDownload are already in the set; the ArraySet
                        // ignores the duplicate.
                        addPendingDownload(fromUri);
                        // Download started broadcast
                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.DOWNLOADING");
                        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadIntent);
                    }
                }
            }

            // This is a separate if rather than else-if, but the actions are distinct, so at most
            // one of the two blocks runs per broadcast.
            if ("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH");
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean doAutoplay = intent.getBooleanExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY", false);
                        if (doAutoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // isPending is taken before the removal below, because afterwards
                        // isPendingDownload would return false. Example: a URI in the set of
                        // another file gives true, is removed, and the count goes from 1 to 0,
                        // which saves and leaves the foreground.
                        boolean isPending = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(fromUri, toPath);
                        if (isPending) {
                            // Counting a current-file broadcast without a matching start here is
                            // absorbed by the clamp to zero.
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Any broadcast not tagged with the current file name goes to the updater,
                    // even when the current map also tracks the URI and has just been updated
                    // above.
                    if (!isCurrentFile) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH");
                        // All three values must be non-empty; a broadcast without a cache file
                        // name is never passed on.
                        if ((cacheFileName != null) && !cacheFileName.isEmpty() && (fromUri != null)
                                && !fromUri.isEmpty() && (toPath != null) &&
                                !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.dormeria.djnarutobluebird2020.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including the autoplay ones the updater
                                // receiver reads back, are copied before KEY, PATH and the cache
                                // file name are set.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updateIntent);
                        }
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        // Example: TOTAL_BYTES 4,000,000 and PROGRESS_BYTES 1,000,000 draw a
                        // quarter-full bar; both default to 0 when the extras are missing.
                        long progress = intent.getLongExtra(
                                "com.dormeria.djnarutobluebird2020.extra.PROGRESS_BYTES", 0);
                        long length = intent.getLongExtra(
                                "com.dormeria.djnarutobluebird2020.extra.TOTAL_BYTES", 0);
                        final String filePath = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH");
                        String fileName = "";
                        // Example: "/data/files/audio/track.mp3" becomes "track.mp3". A backslash
                        // is tried only when no slash occurs, and a path with neither separator is
                        // shown whole.
                        if (filePath != null) {
                            // keep only the part after the last path separator
                            fileName = filePath;
                            int index = fileName.lastIndexOf('/');
                            if (index < 0) {
                                index = fileName.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                fileName =  fileName.substring(index + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) length, (int) progress, false)
                                .build();
                        // The id is the same one startForeground uses, so progress replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // A cancelled download changes status and bookkeeping but sends no
                        // AudioCache broadcast.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                final String fromUri = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        // A non-empty message from the downloader is forwarded in the ERROR_MESSAGE
                        // extra, with the URI in FILE. Otherwise a generic error is sent.
                        String errorMessage = intent.getStringExtra("com.dormeria.djnarutobluebird2020.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.dormeria.djnarutobluebird2020.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            notifyError();
                        }
                        // The pending and count cleanup is the same as for cancellation and runs
                        // after the error has been broadcast.
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // true: onRebind() is called when clients bind again
        return true;
    }

    /**
     * Every call raises activeDownloads by one. Calling startForeground again with the same id
     * while already in the foreground replaces the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification,
                notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last save. With no current
     * file name, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }
    /**
     * Built lazily on the "audio_cache" channel created in onCreate. Ongoing with alert-once set,
     * so frequent progress updates do not alert again and cannot be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                        "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final void setCurrentFile(String fileName) {

        // The name must not be null. An empty name does nothing.
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                // no current file yet: the new cache takes over the current items
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    selectCache(fileName, true);
                    return;
                }
                // save current cache information before switching to a new one
                registerCache(currentFileName, currentCache);
                saveCacheFile(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Delegates to the current map and does nothing once onDestroy has dropped it; the same holds
     * for the three setters below.
     */
    public final void setItemValue(String fileLocationUrl, int playPosition) {
        if (currentCache != null) {
            currentCache.setValue(fileLocationUrl, playPosition);
        }
    }

    public final void setItemValueWithStatus(String fileLocationUrl, int playPosition, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setValueWithStatus(fileLocationUrl, playPosition, status);
        }
    }

    public final void setItemStatus(String fileLocationUrl, CacheItem.CacheStatus status) {
        if (currentCache != null)  {
            currentCache.setStatus(fileLocationUrl, status);
        }
    }

    public final void setItemFlag(String fileLocationUrl, boolean isDownloaded) {
        if (currentCache != null)  {
            currentCache.setFlag(fileLocationUrl, isDownloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already present on disk, or a download was
     * started. Returns false without a current map or URI, or when no network is available.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayIntent) {

        // The pending check comes before the null checks, so a URI already being downloaded
        // returns true without touching its status.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        // no need to download if it's in the current cache
        if (!overwrite && currentCache.isDownloaded(fromUri)) {
            String localPath = currentCache.getPath(fromUri);
            File localFile = new File(localPath);
            if (localFile.exists()) {
                currentCache.setStatus(fromUri,
                        CacheItem.CacheStatus.READY);

                notifyAlreadyInCache(fromUri, localPath);
                return true;
            }
        }

        // Network availability is checked only after the cache lookup, so an item already on disk
        // is reported ready while offline.
        if (!NetworkUtils.isNetworkAvailable()) {
            return false;
        }

        // QUEUED marks the request before the downloader runs; the receiver moves it to
        // DOWNLOADING when the downloader reports it.
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        // make sure the download directory exists
        File downloadDir = new File(currentCache.getDirectory());
        downloadDir.mkdirs();

        // The temporary path is stored as the item's path first, so TO_PATH below reads back this
        // same value.
        String toPath = currentCache.getTempPath(fromUri);
        currentCache.setPath(fromUri, toPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY", autoplay);
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.dormeria.djnarutobluebird2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Only a download that is really started raises activeDownloads and puts the service in
        // the foreground. The count comes back down only in the receivers, on DOWNLOADED,
        // CANCELLED or ERROR for that URI. When it reaches zero, the cache is saved and the
        // foreground notification is removed.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);

        // Marked pending only after the downloader has been started; a later DOWNLOADING broadcast
        // adds the same URI, which the set ignores.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Sends a CANCEL request to the downloader only for items that are QUEUED or DOWNLOADING.
     * Status, pending state and the count are updated later by the receiver when the CANCELLED
     * broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
        if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }

        // cancel item here
        final Intent cancelIntent = new Intent("com.dormeria.djnarutobluebird2020.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        cancelIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.FROM_URI", fromUri);
        cancelIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.dormeria.djnarutobluebird2020.extra.AUDIO_CACHE_FILENAME", currentFileName);

        startService(cancelIntent);
    }

    /**
     * Returns false without a map or URI, or when the item is not flagged downloaded. It returns
     * true in every other case, including an empty path, where nothing is done, and a file already
     * missing, where the flag and status are reset at once.
     */
    public final boolean deleteCachedFile(String fromUri) {

        if ((currentCache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }

        if (!currentCache.isDownloaded(fromUri)) {
            return false;
        }

        String filePath = currentCache.getPath(fromUri);

        if ((filePath == null) || (filePath.length() <= 0)) {
            return true;
        }

        File fileToDelete = new File(filePath);

        if (!fileToDelete.exists()) {
            currentCache.setFlag(fromUri, false);
            currentCache.setStatus(fromUri,
                    CacheItem.CacheStatus.READY);

            return true;
        }
        // The deletion runs in the background and reports back through DELETED or ERROR
        // broadcasts. The callback writes to whichever map is current when it runs.
        new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
            @Override
            public final void onResult(boolean result) {
                if (result) {
                    currentCache.setFlag(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    notifyDeleted(fromUri, filePath);
                } else {
                    notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                }

            }
        }).execute(new String[]{filePath});

        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map; the accessors below likewise
     * return false or an empty string.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return  currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (currentCache != null) {
            return  currentCache.isTracked(fromUri);
        }
        return false;
    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 after a save at 4000 is unsaved; a change at 4000 after a save
        // at 5000 is not.
        return (lastCacheChangeTime > lastSavedTime);
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return  currentCache.getDirectory();
        }
        return "";
    }

    // Item data accessors
    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return  currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null) {
            return  currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getItemFileName(String fromUri) {
        if (currentCache != null) {
            return  currentCache.getFileName(fromUri);
        }
        return "";
    }

    /**
     * Also names the SharedPreferences file that holds the not-found flags.
     */
    private static final String TAG = "AudioCacheService";
}
