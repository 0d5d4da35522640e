package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as the user meets them: the two list screens start with their title, controls and
 * rows, the settings open from the podcast menu, and the audio screen's menus share, switch the
 * play modes and point to the current track.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String FEED_URL = "http://podcast.example.com/feed.xml";

    private Host host;

    @Before
    public void setUp() throws Exception {
        this.host = PlaybackTest.open();
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    /**
     * The audio screen opens with its title, the whole control bar and one row per track, the
     * feed entry giving its episodes.
     */
    @Test
    public void audioScreenShowsTitleControlsAndTracks() {
        Audio446030 screen = this.start(Audio446030.class);

        assertEquals("Quran Recitation", screen.getSupportActionBar().getTitle().toString());
        for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat,
                                 R.id.time_current, R.id.time_total, R.id.seekbar}) {
            assertTrue(screen.findViewById(id).isShown());
        }
        assertEquals(Arrays.asList("Bismillah", "Recitation 1", "Quran Radio", "Episode one", "Episode two"),
                     ScreensTest.rows(screen, R.id.row_title));
    }

    /**
     * The podcast screen opens with its title and its episodes; a date the parser cannot read is
     * shown as the feed gives it.
     */
    @Test
    public void podcastScreenShowsTitleAndEpisodes() {
        this.host.files.put(FEED_URL, Start.FEED.replace("Tue, 08 Dec 2026 10:00:00 GMT", "Winter 2026")
                                                .getBytes(StandardCharsets.UTF_8));
        Podcast34961 screen = this.start(Podcast34961.class);

        assertEquals("Podcast", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Episode one", "Episode two"), ScreensTest.rows(screen, R.id.row_title));
        assertEquals(Arrays.asList("Dec 7, 2026", "Winter 2026"), ScreensTest.rows(screen, R.id.row_date));
    }

    /**
     * Settings from the podcast menu: choosing "download first" in the player type list is what
     * getPlayerType returns from then on.
     */
    @Test
    public void settingsFromPodcastMenuChangePlayerType() {
        Podcast34961 screen = this.start(Podcast34961.class);
        Context context = screen.getApplicationContext();

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.preferences));
        Intent intent = shadowOf(screen).getNextStartedActivity();
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        ListView list = settings.getListView();

        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(context));
        list.performItemClick(list.getChildAt(0), 0, 0);
        this.host.run();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        this.host.run();
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getPlayerType(context));
    }

    /**
     * Share from a row's context menu sends that track's description; share from the options
     * menu sends the current track's, here the first one.
     */
    @Test
    public void shareFromContextMenuAndOptionsMenu() {
        Audio446030 screen = this.start(Audio446030.class);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);

        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView
            .createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(screen.getString(R.string.audio_context_menu_share))) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        assertEquals("Listening to Recitation 1 http://audio.example.com/recitation1.mp3", ScreensTest.sharedText(screen));

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        assertEquals("Listening to Bismillah", ScreensTest.sharedText(screen));
    }

    /**
     * Repeat all and shuffle on, chosen in the options menu, are kept, so a screen started later
     * shows them checked.
     */
    @Test
    public void repeatAndShuffleChoicesAreKeptAndChecked() {
        Audio446030 screen = this.start(Audio446030.class);
        Menu menu = shadowOf(screen).getOptionsMenu();

        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        this.host.run();

        Menu later = shadowOf(this.start(Audio446030.class)).getOptionsMenu();

        assertTrue(later.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(later.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Go to current track in the audio screen's options menu tells that no track is playing.
     */
    @Test
    public void gotoCurrentTrackShowsToast() {
        Audio446030 screen = this.start(Audio446030.class);

        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.goto_current_track));
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Up shows only on the episode screen, whose manifest parent is the podcast screen, and
     * closes it, back to the list it came from.
     */
    @Test
    public void upShowsOnEpisodeScreenOnly() {
        Podcast34961 list = this.start(Podcast34961.class);

        ((RecyclerView) list.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        this.host.run();
        Podcast34961_Episode episode = Robolectric.buildActivity(Podcast34961_Episode.class,
                                                                 shadowOf(list).getNextStartedActivity()).setup().get();
        this.host.run();

        assertEquals(0, list.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(0, this.start(Audio446030.class).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(episode.isFinishing());
    }

    private <T extends Activity> T start(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();

        this.host.run();
        return screen;
    }

    private static List<String> rows(Activity screen, int id) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> texts = new ArrayList<>();

        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static String sharedText(Activity screen) {
        Intent intent = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
