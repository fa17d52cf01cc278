/*
 * Runs the same tests against each of three PlaylistManager service classes, each chosen by its
 * screen name. For each case the constructor builds the action and broadcast prefix, loads the
 * class by reflection, and records its five broadcasts through Host. The static members
 * setCurrentPlaylist, getCurrentPlaylist and createLoadIntent are called by reflection, because
 * each manager is a separate class. Intents go out through startService, and host.await delivers
 * them to a single service instance until the expected broadcast is recorded. State persists
 * between steps through the static current playlist, files in app storage, and a STATUS entry in
 * shared preferences.
 */
package com.dormeria.djnarutobluebird2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The three PlaylistManager versions, each run as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = PlayerScreen.EXTRA;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each case pairs a screen name with the four metadata fields that its manager is expected
        // to carry through a save and load.
        return Arrays.asList(
                new Object[] {"Audioplayer_1599656348_ca914df2ec", new String[] {"description", "category", "author", "imageUrl"}},
                new Object[] {"Audioplayer_1599657739_b80412acf3", new String[] {"creator", "location", "info", "image"}},
                new Object[] {"Audioplayer_1599658096_b523a4b1b5", new String[] {"folder", "author", "format", "genre"}});
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final String prefix;
    private final String[] copiedFields;
    private final Class<? extends Service> manager;
    private final List<Intent> got;

    public PlaylistManagerTest(String screen, String[] copiedFields) throws Exception {
        // Every action is prefix + "action.X" and every broadcast is prefix + "broadcast.Y", and
        // the prefix ends with a dot.
        this.prefix = "com.dormeria.djnarutobluebird2020." + screen + ".PlaylistManager.";
        this.copiedFields = copiedFields;
        // The class name is the package, a dot, the screen name and "_PlaylistManager", and
        // asSubclass fails at once if that class is not a Service.
        this.manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager").asSubclass(Service.class);
        // Field initializers run before this body, so Host has already cleared
        // LocalBroadcastManager when the receiver is registered.
        this.got = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    private void setCurrentPlaylist(Playlist playlist) {
        // ClassParameter states the declared type, which lets null be passed as in the later
        // calls.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ClassParameter.from(Playlist.class, playlist));
    }

    private Playlist getCurrentPlaylist() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    private Intent loadIntent(String fileName) {
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, fileName));
    }

    private Intent expandIntent(String fileName) {
        // Four bundled array resource ids supply the tracks, and SAVE_AFTER_EXPANDING makes a
        // PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED.
        return new Intent(prefix + "action.EXPAND").setClass(app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status() {
        // The preferences name is the prefix without its final dot, and the result is null when no
        // STATUS was written.
        return app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /** A playlist with every metadata field set to its own name. */
    private static Playlist source() throws Exception {
        // Each public field is set by reflection to its own name, so after a load a field equal to
        // its name shows it was carried over; all eleven are set so every manager's subset is
        // covered.
        Playlist playlist = new Playlist("pl-1", "Mix");
        for (String field : new String[] {"description", "category", "author", "imageUrl", "creator",
                "location", "info", "image", "folder", "format", "genre"}) {
            Playlist.class.getField(field).set(playlist, field);
        }
        return playlist;
    }

    /**
     * Returns the titles in track order, so the comparisons also check ordering.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void expandSavesAndLoadReadsItBackFresh() throws Exception {
        setCurrentPlaylist(source());
        app.startService(expandIntent("mix.json"));
        host.await(got, prefix + "broadcast.PLAYLIST_EXPANDED");
        host.await(got, prefix + "broadcast.PLAYLIST_SAVED");
        List<String> bundled = Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles));
        // The expanded tracks are expected in AudioService's static playlist field, in the same
        // order as the bundled titles.
        assertEquals(bundled, titles(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));

        // With the current playlist cleared, anything found after the load must have come from
        // mix.json.
        setCurrentPlaylist(null);
        app.startService(loadIntent("mix.json"));
        Intent loaded = host.await(got, prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("pl-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH.name(), status());
        Playlist playlist = getCurrentPlaylist();
        assertEquals(bundled, titles(playlist));
        // The first file name is expected to come from the bundled file list.
        assertEquals("track_01.mp3", playlist.tracks.get(0).file);
        assertEquals("Mix", playlist.name);
        // Only this manager's copied fields are checked; the other fields are not asserted either
        // way.
        for (String field : copiedFields) {
            assertEquals(field, Playlist.class.getField(field).get(playlist));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist("pl-2", "Saved");
        playlist.tracks.add(new Playlist.Track());
        playlist.tracks.get(0).title = "Only";
        setCurrentPlaylist(playlist);
        app.startService(new Intent(prefix + "action.SAVE").setClass(app, manager).putExtra(EXTRA + "FILENAME", "saved.json"));
        host.await(got, prefix + "broadcast.PLAYLIST_SAVED");

        // The saved file is read back with Playlist.PlaylistLoader, independently of the manager.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "saved.json");
        assertEquals("pl-2", loader.getPlaylist(app).id);
        assertEquals(Arrays.asList("Only"), titles(loader.getPlaylist(app)));
    }

    @Test
    public void failedLoadsAndExpandsSayWhy() throws Exception {
        app.startService(loadIntent("missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(),
                host.await(got, prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        got.clear();

        // An empty file name is expected to yield an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        app.startService(loadIntent(""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(),
                host.await(got, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        got.clear();

        setCurrentPlaylist(source());
        app.startService(new Intent(prefix + "action.SAVE").setClass(app, manager).putExtra(EXTRA + "FILENAME", "old.json"));
        host.await(got, prefix + "broadcast.PLAYLIST_SAVED");
        // After a 20 ms sleep, the saved file is older than the 10 ms MAX_AGE given below, so the
        // load is expected to report STALE.
        Thread.sleep(20);
        app.startService(loadIntent("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE.name(),
                host.await(got, prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        got.clear();

        // Text that does not parse as a playlist should give ERROR_LOADING in both the broadcast
        // and the stored status.
        app.openFileOutput("broken.json", 0).write("not a playlist".getBytes());
        app.startService(loadIntent("broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(),
                host.await(got, prefix + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), status());
        got.clear();

        // Expanding with no current playlist is expected to fail with ERROR_EXPANDING.
        setCurrentPlaylist(null);
        app.startService(expandIntent("mix.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(),
                host.await(got, prefix + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelAheadOfAQueuedExpandCancelsIt() throws Exception {
        setCurrentPlaylist(source());
        Service service = host.service(manager);
        // The service's worker looper is read from its mServiceLooper field.
        Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
        // While the looper is paused, both commands are queued before either runs, so CANCEL is
        // already waiting when EXPAND would start; start ids 1 and 2 are given directly here
        // instead of through Host.deliver.
        shadowOf(worker).pause();
        service.onStartCommand(expandIntent("mix.json"), 0, 1);
        service.onStartCommand(new Intent(prefix + "action.CANCEL").setClass(app, manager), 0, 2);
        shadowOf(worker).unPause();

        // The queued expand should end in an error that carries CANCELLED_EXPANDING and the
        // playlist id, with no PLAYLIST_EXPANDED broadcast at all.
        Intent error = host.await(got, prefix + "broadcast.ERROR");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("pl-1", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertNull(got.stream().filter(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")).findFirst().orElse(null));
    }
}
