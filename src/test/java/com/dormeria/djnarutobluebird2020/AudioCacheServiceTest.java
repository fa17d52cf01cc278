/*
 * Exercises AudioCacheService through the binder that onBind returns, through action intents it is
 * started with, and through a downloader broadcast. bind records every cache broadcast before each
 * test, and the tests wait for the expected one before checking files, which they read back with
 * AudioCacheMap.load, or items read through the bound service. One test drives an AudioCacheMap
 * directly to check least-recently-used eviction and its deletion callback.
 */
package com.dormeria.djnarutobluebird2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService bound as a client binds it, the services it starts delivered to them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the cache's broadcast actions, e.g. BROADCAST + "SAVED".
     */
    static final String BROADCAST = "com.dormeria.djnarutobluebird2020.AudioCache.broadcast.";
    static final String EXTRA = "com.dormeria.djnarutobluebird2020.extra.";
    /**
     * A loopback URI used only as a cache key.
     */
    private static final String SONG = "http://127.0.0.1/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private List<Intent> got;
    private AudioCacheService cache;

    @Before
    @SuppressWarnings("unchecked")
    public void bind() {
        // Recording starts before the service is bound, so broadcasts sent while it binds are kept
        // too.
        got = host.record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED");
        // onBind returns a ServiceBinder, so the test holds the service instance itself; the cast
        // is unchecked.
        cache = ((ServiceBinder<AudioCacheService>) host.service(AudioCacheService.class).onBind(new Intent())).getService();
    }

    private static Intent command(String action) {
        // The explicit class makes the action intent go to AudioCacheService.
        return new Intent("com.dormeria.djnarutobluebird2020.AudioCache.action." + action)
                .setClass(RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** Writes a cache file with one item whose play position is value. */
    private void writeCacheFile(String fileName, String uri, int value) throws Exception {
        // Capacity 8 and no eviction listener, as the size-limit test shows for the two arguments.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setValue(uri, value);
        map.save(app, fileName);
    }

    @Test
    public void saveCacheWritesTheFile() throws Exception {
        cache.setItemValue(SONG, 42);
        app.startService(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache"));
        // The SAVED broadcast names the file it wrote.
        assertEquals("save.cache", host.await(got, BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(42, AudioCacheMap.load(app, "save.cache").getItem(SONG).value);
    }

    @Test
    public void loadCacheRestoresTheItems() throws Exception {
        writeCacheFile("load.cache", SONG, 7);
        // Makes load.cache the bound cache's file, so the loaded item can be read through cache.
        cache.setCurrentFile("load.cache");
        app.startService(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load.cache"));
        assertEquals("load.cache", host.await(got, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(7, cache.getItem(SONG).value);
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadsTheNewOne() throws Exception {
        cache.setCurrentFile("one.cache");
        cache.setItemValue(SONG, 1);
        writeCacheFile("two.cache", "http://127.0.0.1/other.mp3", 2);
        cache.setCurrentFile("two.cache");
        // Switching files first saves one.cache, then loads two.cache.
        host.await(got, BROADCAST + "SAVED");
        host.await(got, BROADCAST + "LOADED");
        assertEquals(1, AudioCacheMap.load(app, "one.cache").getItem(SONG).value);
        assertEquals(2, cache.getItem("http://127.0.0.1/other.mp3").value);
        // SONG was only in the old file, so after the switch the cache no longer tracks it.
        assertFalse(cache.isTracked(SONG));
    }

    @Test
    public void loadAndMergeFoldsTheOtherFileInAndDeletesIt() throws Exception {
        cache.setCurrentFile("main.cache");
        cache.setItemValue(SONG, 1);
        writeCacheFile("other.cache", "http://127.0.0.1/other.mp3", 2);
        cache.loadAndMerge("other.cache");
        assertEquals("other.cache", host.await(got, BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        // The merged file is deleted after its items are folded in; the loop waits for that.
        host.runUntil(() -> !app.getFileStreamPath("other.cache").exists());
        // The item already in main.cache keeps its value 1.
        assertEquals(1, cache.getItem(SONG).value);
        assertEquals(2, cache.getItem("http://127.0.0.1/other.mp3").value);
        // The merged item is also in the map that getCache finds for main.cache.
        assertTrue(AudioCacheService.getCache("main.cache").isTracked("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void deleteRemovesTheDownloadedFileEvenOffline() throws Exception {
        // No active network, so the delete below must not depend on connectivity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cache.setCurrentFile("delete.cache");
        File file = new File(app.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        // A path plus a set flag make SONG count as downloaded to that file.
        AudioCacheService.getCache("delete.cache").setPath(SONG, file.getPath());
        cache.setItemFlag(SONG, true);
        app.startService(command("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
        // The DELETED broadcast carries the removed file's path as TO_PATH.
        assertEquals(file.getPath(), host.await(got, BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(SONG));
    }

    @Test
    public void statusChangeThroughTheBinderIsBroadcast() throws Exception {
        cache.setItemStatus(SONG, CacheItem.CacheStatus.QUEUED);
        // Setting a status through the binder sends a STATUS_CHANGE with the status name and the
        // item's URI.
        Intent change = host.await(got, BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(SONG, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void mapPastItsSizeDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted URI with its ok flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File file = new File(app.getFilesDir(), "b.mp3");
        assertTrue(file.createNewFile());
        map.setValue("a", 1);
        map.setPath("b", file.getPath());
        map.setFlag("b", true);
        // Reading "a" makes "b" the least recently used, so adding "c" as the third item evicts
        // "b" and deletes its file.
        map.getItem("a");
        map.setValue("c", 3);
        // The eviction is reported through the listener, possibly later, so the test waits for it.
        host.runUntil(() -> !deleted.isEmpty());
        // ok is true because b.mp3 existed and was deleted.
        assertEquals("[b true]", deleted.toString());
        assertFalse(file.exists());
        assertTrue(map.isTracked("a") && map.isTracked("c") && !map.isTracked("b"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        cache.setCurrentFile("current.cache");
        String path = new File(app.getFilesDir(), "song.mp3").getPath();
        Intent downloaded = new Intent("com.dormeria.djnarutobluebird2020.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.cache");
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        assertEquals(path, host.await(got, BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The download is written into elsewhere.cache on disk, so it is read back from there.
        AudioCacheMap elsewhere = AudioCacheMap.load(app, "elsewhere.cache");
        assertTrue(elsewhere.isDownloaded(SONG));
        assertEquals(path, elsewhere.getPath(SONG));
        // The current cache is left without the item.
        assertFalse(cache.isTracked(SONG));
    }
}
