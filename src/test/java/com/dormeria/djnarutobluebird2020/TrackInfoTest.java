/*
 * Tests the track info shown on two player screens. Before each test the activity is built, the
 * test waits until it lists three tracks, and its grid is laid out so the child views exist. A
 * test writes an mp3 file at a track's path, taps the matching grid child, and waits through
 * host.runUntil until a dialog or toast appears. Each case supplies the screen class, the expected
 * fourth line of the info, and the field where that screen keeps the failing path.
 */
package com.dormeria.djnarutobluebird2020;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Tapping a track on each player screen shows its info, or a toast when its file can't be read. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // "Dance" and "Said" match the genre and comment that writeTrack puts in the tag, and each
        // screen shows one of them.
        return Arrays.asList(
                new Object[] {Audioplayer_1599657739_b80412acf3.class, "Dance", "trackLookupMessage"},
                new Object[] {Audioplayer_1599658096_b523a4b1b5.class, "Said", "errorMessage"});
    }

    private final Host host = new Host();
    private final Class<? extends PlayerScreen> type;
    /** The screen's fourth field: the genre on one screen, the comment on the other. */
    private final String fourth;
    private final String messageField;
    private PlayerScreen screen;

    public TrackInfoTest(Class<? extends PlayerScreen> type, String fourth, String messageField) {
        this.type = type;
        this.fourth = fourth;
        this.messageField = messageField;
    }

    @Before
    public void showTracks() throws Exception {
        screen = Robolectric.buildActivity(type).setup().get();
        // With no current playlist set, the test waits until the screen's items list holds three
        // tracks.
        screen.setCurrentPlaylist(null);
        host.runUntil(() -> screen.items.size() == 3);
        // Measuring and laying out at 1080 by 1920 creates the grid's children; without this,
        // getChildAt would return null.
        screen.trackGrid.measure(0, 0);
        screen.trackGrid.layout(0, 0, 1080, 1920);
    }

    /** Twenty silent MPEG-1 layer III frames, with an ID3v2 tag when artist is given. */
    private File writeTrack(int index, String artist) throws Exception {
        // The file is written at the path the screen stores for that item, so tapping the item
        // reads this file.
        File file = new File(screen.items.get(index).file);
        File frames = new File(file.getPath() + ".frames");
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        // An untagged track gets the frames written straight to its file. A tagged track gets them
        // in a side file, which mp3agic reads and then saves with the tag to the real path, a
        // different file from the one it read.
        try (FileOutputStream out = new FileOutputStream(artist == null ? file : frames)) {
            for (int i = 0; i < 20; i++) {
                out.write(frame);
            }
        }
        if (artist != null) {
            Mp3File mp3 = new Mp3File(frames);
            ID3v24Tag tag = new ID3v24Tag();
            tag.setArtist(artist);
            tag.setAlbum("Album");
            tag.setGenreDescription("Dance");
            tag.setComment("Said");
            mp3.setId3v2Tag(tag);
            mp3.save(file.getPath());
        }
        return file;
    }

    private String tapAndReadDialog(int index) throws Exception {
        screen.trackGrid.getChildAt(index).performClick();
        // Waits until the progress dialog has been replaced by a dialog that is showing.
        host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void taggedTrackShowsItsTags() throws Exception {
        File file = writeTrack(0, "Artist");
        // Expected lines: title, artist, album, the screen's fourth value and the file path,
        // joined by newlines.
        assertEquals(String.join("\n", screen.items.get(0).title, "Artist", "Album", fourth, file.getPath()),
                tapAndReadDialog(0));
    }

    @Test
    public void untaggedTrackShowsTitleAndFileOnly() throws Exception {
        File file = writeTrack(1, null);
        // Without a tag, only the title and the path are expected.
        assertEquals(screen.items.get(1).title + "\n" + file.getPath(), tapAndReadDialog(1));
    }

    @Test
    public void missingOrEmptyFileGivesTheToast() throws Exception {
        // No file was written for item 2, so its file is missing.
        screen.trackGrid.getChildAt(2).performClick();
        host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The screen is expected to keep the unreadable path in its message field.
        assertEquals(screen.items.get(2).file, ReflectionHelpers.getField(screen, messageField));

        // mp3agic throws IllegalArgumentException on a 0-byte file: it is no audio, so a toast too.
        new File(screen.items.get(1).file).createNewFile();
        screen.trackGrid.getChildAt(1).performClick();
        // Waiting for the count to reach 2 makes sure this second toast is a new one and not the
        // first one read again.
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
