/*
 * Checks the audio screen's Track info context item for the three row kinds: an asset, a remote
 * file and a live stream. It also checks the status line parser on its own. Each test builds the
 * screen in setUp and uses choose to select the item from a row's context menu. It then calls
 * host.run so the dialog work completes, and reads the dialog's fields through shown. For the live
 * stream, the host serves STATUS_PAGE only when a test puts bytes for it, and host.hits counts how
 * often that page was requested.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The audio screen's context menu item Track info (group 6) for each kind of track.
 * Rows of the screen's list: 0 asset, 1 remote file, 2 live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This is the page the live stream row's info is fetched from. A test either stores bytes for
     * it or leaves it absent so that the fetch finds nothing.
     */
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";
    private Host host;
    private Audio446030 screen;

    @Before
    public void setUp() throws Exception {
        // The host is closed in tearDown after every test.
        host = PlaybackTest.open();
        screen = Robolectric.buildActivity(Audio446030.class).setup().get();
        host.pass(100);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds the context menu of a row of the screen's list as a long press does (the row's own
     * listener fills it) and selects the item of the given group, as the window would.
     */
    static void choose(Activity screen, int row, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the first item of the group is selected, and the method then returns, so
            // exactly one selection is made. If no item matches, the loop ends and the error below
            // is thrown.
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** The text of a view of the shown track info dialog, null when the view is hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // If the latest dialog has already been dismissed, the test fails here instead of reading
        // stale views.
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Returning null for a hidden view lets tests tell a hidden section apart from one that
        // shows empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsTitleAndDescription() {
        choose(screen, 0, 6);
        host.run();
        assertEquals("Bismillah", shown(R.id.title_text));
        assertEquals("Opening words of recitation", shown(R.id.description_text));
        assertNull(shown(R.id.artist_heading));
        assertNull(shown(R.id.album_heading));
        assertNull(shown(R.id.year_heading));
        assertNull(shown(R.id.shoutcast_heading));
    }

    @Test
    public void liveStreamShowsStatusLines() {
        // The fields run in this order: current listeners, status, peak, maximum, unique
        // listeners, bitrate and song. Here that is 3, 1, 10, 100, 2, 128 and "Artist - Song".
        // Status 1 yields "Stream is online", and the song is appended to the title after a blank
        // line.
        host.files.put(STATUS_PAGE, "<html><body>3,1,10,100,2,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8));
        choose(screen, 2, 6);
        host.run();
        assertEquals("Quran Radio\n\nArtist - Song", shown(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMaximum listeners: 100\n"
                     + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
        assertEquals("Live recitation radio", shown(R.id.description_text));
    }

    @Test
    public void missingStatusPageIsNotAskedAgain() {
        // No bytes are stored for the status page, so the dialog shows only the title and no
        // status section.
        choose(screen, 2, 6);
        host.run();
        assertEquals("Quran Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_heading));
        ShadowDialog.getLatestDialog().dismiss();

        choose(screen, 2, 6);
        host.run();
        assertEquals("Quran Radio", shown(R.id.title_text));
        // The second Track info reuses the earlier miss, so the page was requested only once.
        assertEquals(1, (int) host.hits.get(STATUS_PAGE));
    }

    @Test
    public void remoteTrackShowsItsDialog() {
        choose(screen, 1, 6);
        host.run();
        assertEquals("Recitation 1", shown(R.id.title_text));
        assertEquals("A recitation to stream or download", shown(R.id.description_text));
    }

    @Test
    public void cancellingProgressAbandonsTheTask() {
        // The host runs tasks at once; here the fetch waits, as a slow server makes it wait.
        List<Runnable> waiting = new ArrayList<>();
        // Tasks are queued in this list instead of being run, so the fetch stays pending while the
        // progress dialog shows.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        host.files.put(STATUS_PAGE, "<html><body>3,1,10,100,2,128,Song</body></html>".getBytes(StandardCharsets.UTF_8));
        choose(screen, 2, 6);
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(1, waiting.size());

        // The progress dialog is cancelled before the queued fetch runs.
        progress.cancel();
        host.run();
        waiting.forEach(Runnable::run);
        host.run();
        // The latest dialog is still the cancelled progress dialog, so no info dialog followed.
        // The missing hit count shows the page was never requested.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertNull(host.hits.get(STATUS_PAGE));
    }

    @Test
    public void statusLineParsing() {
        // Commas after the sixth field stay in the song, so "A, B, C" comes back whole.
        StreamInfo info = StreamMetadataTask.parseStatusPage("<html><body>7,0,9,50,4,64,A, B, C</body></html>");
        assertEquals(7, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(4, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("A, B, C", info.getSongTitle());
        // Input without the HTML wrapper still parses, and a trailing comma gives an empty song.
        assertEquals("", StreamMetadataTask.parseStatusPage("1,1,1,1,1,128,").getSongTitle());
        // Five fields, a non-numeric field or empty input each return the same shared empty
        // instance.
        assertSame(StreamInfo.empty(), StreamMetadataTask.parseStatusPage("<html><body>1,1,1,1,128</body></html>"));
        assertSame(StreamInfo.empty(), StreamMetadataTask.parseStatusPage("<html><body>x,1,1,1,1,128,Song</body></html>"));
        assertSame(StreamInfo.empty(), StreamMetadataTask.parseStatusPage(""));
    }
}
