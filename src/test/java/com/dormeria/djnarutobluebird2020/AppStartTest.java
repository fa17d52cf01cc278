/*
 * Robolectric test that resolves the package's launcher activities, expects exactly two, and
 * starts each one as a PlayerScreen twice. Each start waits until the grid shows as many cells as
 * there are bundled titles and the playlist file exists, then checks that the shown titles equal
 * the bundled titles in order. After the second start it checks that the screen's shared
 * preferences hold FRESH under STATUS.
 */
package com.dormeria.djnarutobluebird2020;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, as Android starts each launcher activity: the first run expands the bundled
 * tracks and saves them, the next run loads them. It prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Host host = new Host();
    /**
     * The expected grid contents, in resource order.
     */
    private final List<String> bundled = Arrays.asList(
            RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.playlist_titles));

    @Test
    public void eachLauncherShowsTheBundledTracksThenLoadsThemFromItsSavedFile() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        assertEquals(2, screens.size());
        for (ResolveInfo info : screens) {
            // asSubclass throws if a launcher activity is not a PlayerScreen, which fails the
            // test.
            Class<? extends PlayerScreen> type = Class.forName(info.activityInfo.name).asSubclass(PlayerScreen.class);
            PlayerScreen first = start(type, "first run");
            assertEquals(bundled, shown(first));
            PlayerScreen second = start(type, "next run");
            assertEquals(bundled, shown(second));
            // The preferences file is named by the action prefix without its last character, e.g.
            // a prefix "x." gives "x".
            assertEquals(PlaylistStatus.FRESH.name(), second.getSharedPreferences(
                    second.getActionPrefix().substring(0, second.getActionPrefix().length() - 1), 0)
                    .getString("STATUS", null));
        }
    }

    private PlayerScreen start(Class<? extends PlayerScreen> type, String run) throws Exception {
        PlayerScreen screen = Robolectric.buildActivity(type).setup().get();
        screen.setCurrentPlaylist(null);
        // Both conditions are needed: on the first run the grid can fill from the expanded
        // playlist before the save has written the file.
        host.runUntil(() -> shown(screen).size() == bundled.size()
                && screen.getFileStreamPath(screen.playlistFileName()).exists());
        System.out.println(type.getSimpleName() + " (" + run + ") shows: " + shown(screen));
        return screen;
    }

    private static List<String> shown(PlayerScreen screen) {
        // Without measure and layout the RecyclerView creates no child views to read.
        screen.trackGrid.measure(0, 0);
        // Only laid-out children are counted, so all titles must fit in 1080 by 1920 pixels.
        screen.trackGrid.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.trackGrid.getChildCount(); i++) {
            // Each cell is the TextView that onCreateViewHolder makes.
            titles.add(((TextView) screen.trackGrid.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
