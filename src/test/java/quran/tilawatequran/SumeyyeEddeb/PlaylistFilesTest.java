/*
 * Robolectric tests that drive the podcast screen (Podcast34961) and the audio screen
 * (Audio446030) against a Host that serves the feed from its files map, keyed by URL, and counts
 * the fetches of each URL in hits. Each test starts a screen, calls host.run() to let the
 * fetching, loading and saving finish, then reads the rows laid out in the recycler, the refresh
 * item's action view or the JSON file saved in the app's files directory. The fetch counts tell
 * whether a screen read its saved file or fetched the feed again. setUp clears both managers'
 * current playlists and serves the sample feed before any screen starts.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist files of both screens: the feed expanded on a first start, the saved file loaded
 * on the next one, Refresh, an unreadable feed, the episode screen opened from a row, saving on
 * leaving and reloading on coming back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
    /**
     * Key under which serve stores the feed and under which hits counts fetches; the count
     * assertions show that both screens fetch this URL.
     */
    private static final String FEED_URL = "http://podcast.example.com/feed.xml";
    /** The sample feed, dated in a past year so that the dates shown do not depend on today. */
    private static final String FEED = Start.FEED.replace("2026", "2020");
    /**
     * Rows of the podcast screen: only the feed's episodes.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode one", "Episode two");
    /**
     * Rows of the audio screen: three entries ahead of the two feed episodes, so "Episode two" is
     * row 4 there.
     */
    private static final List<String> TRACKS = Arrays.asList("Bismillah", "Recitation 1", "Quran Radio", "Episode one", "Episode two");

    /**
     * Fake server and background runner that every helper uses; it is closed after each test.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Clears the playlist each manager holds in memory, so each screen has to load from the
        // file or fetch the feed.
        Podcast34961_PlaylistManager.setCurrentPlaylist(null);
        Audio446030_PlaylistManager.setCurrentPlaylist(null);
        this.host = new Host();
        // The feed has to be served before the first start, which fetches it.
        this.serve(FEED);
    }

    @After
    public void tearDown() throws Exception {
        this.host.close();
    }

    /**
     * First start of either screen: no file, so the feed is fetched with the spinner showing, the
     * episodes are listed (the podcast rows with their date) and the list is saved.
     */
    @Test
    public void firstStartExpandsTheFeedAndSavesIt() throws Exception {
        this.firstStart(Podcast34961.class, Podcast34961_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED, "Podcast34961_playlist.json", EPISODES);
        this.firstStart(Audio446030.class, Audio446030_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED, "Audio446030_playlist.json", TRACKS);
        // Each screen has its own file, so each first start fetches once: 2 hits in all.
        assertEquals(Integer.valueOf(2), this.host.hits.get(FEED_URL));
    }

    private void firstStart(Class<? extends Activity> screen, String notLoaded, String filename, List<String> expected) throws Exception {
        // setup() runs create, start and resume; the fetch is only finished by the host.run()
        // below.
        final Activity activity = Robolectric.buildActivity(screen).setup().get();
        final List<View> spinners = new ArrayList<>();
        // The receiver is registered after setup() and must still get exactly one broadcast, so
        // the not-loaded broadcast is expected to arrive during host.run(); it records the spinner
        // as it is at that moment.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spinners.add(spinner(activity));
            }
        }, filter(notLoaded));
        this.host.run();
        // One broadcast, with the spinner showing then and gone once the run is over.
        assertEquals(1, spinners.size());
        assertNotNull(spinners.get(0));
        assertNull(spinner(activity));
        assertEquals(expected, titles(activity));
        if (activity instanceof Podcast34961) {
            // Row 1 is "Episode two"; its date comes from the feed with the year moved to 2020.
            assertEquals("Dec 8, 2020", text(((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1), R.id.row_date));
        }
        // The file exists after the first start, so the list was saved without leaving the screen.
        String saved = new String(Files.readAllBytes(file(filename).toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("Episode two"));
    }

    /**
     * Within a day the saved file is listed without fetching; an old file or a broken one is
     * expanded again.
     */
    @Test
    public void nextStartLoadsTheFileUnlessOldOrBroken() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Podcast34961.class, Audio446030.class)) {
            File saved = file(screen.getSimpleName() + "_playlist.json");
            // Cleared for each screen, so the counts 1, 2 and 3 below are this screen's fetches
            // only.
            this.host.hits.clear();
            // No file yet, so this visit fetches (count 1) and saves the list.
            this.visit(screen);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            // Renames the last saved item, which is the last row on both screens, so a row reading
            // "Saved two" can only come from the file.
            json.getJSONArray("items").getJSONObject(json.getJSONArray("items").length() - 1).put("title", "Saved two");
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(this.visit(screen).contains("Saved two"));
            // Still 1: the fresh file was listed without a fetch.
            assertEquals(Integer.valueOf(1), this.host.hits.get(FEED_URL));

            // A day and a minute ago, just past the one-day limit, so the file counts as old and
            // the feed is fetched (count 2).
            json.put("timestamp", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS - DateUtils.MINUTE_IN_MILLIS);
            Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            assertTrue(this.visit(screen).contains("Episode two"));
            assertEquals(Integer.valueOf(2), this.host.hits.get(FEED_URL));

            // A truncated JSON object that cannot be parsed, so the feed is fetched again (count
            // 3).
            Files.write(saved.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
            assertTrue(this.visit(screen).contains("Episode two"));
            assertEquals(Integer.valueOf(3), this.host.hits.get(FEED_URL));
        }
    }

    /**
     * Starts a screen, lets it settle and leaves it.
     *
     * @return the titles it listed.
     */
    private List<String> visit(Class<? extends Activity> screen) {
        // Starting already runs the host once, so the titles are those listed after loading.
        ActivityController<? extends Activity> controller = this.start(screen);
        List<String> titles = titles(controller.get());
        controller.pause().stop().destroy();
        // Lets any save made on leaving finish before the caller rewrites the file.
        this.host.run();
        return titles;
    }

    /**
     * A status in progress that a process left when it died keeps neither screen waiting.
     */
    @Test
    public void statusLeftByADeadProcessKeepsNoScreenWaiting() {
        for (Class<? extends Activity> screen : Arrays.asList(Podcast34961.class, Audio446030.class)) {
            // The preferences file is named after the screen; STATUS is set to EXPANDING as if an
            // expansion had been cut off, yet the screen must list the episodes and show no
            // spinner.
            RuntimeEnvironment.getApplication().getSharedPreferences("quran.tilawatequran.SumeyyeEddeb." + screen.getSimpleName()
                    + ".PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
            Activity activity = this.start(screen).get();
            assertTrue(titles(activity).contains("Episode two"));
            assertNull(spinner(activity));
        }
    }

    /**
     * Refresh fetches the feed again with the spinner showing, and the list shows what the feed
     * now holds.
     */
    @Test
    public void refreshShowsWhatTheFeedNowHolds() {
        for (Class<? extends Activity> screen : Arrays.asList(Podcast34961.class, Audio446030.class)) {
            // Served again on each pass, since the previous pass left the changed feed in place.
            this.serve(FEED);
            Activity activity = this.start(screen).get();
            // Renames the second episode and its enclosure file, so only a fetch after the refresh
            // can show "Episode three".
            this.serve(FEED.replace("Episode two", "Episode three").replace("two.mp3", "three.mp3"));
            this.refresh(activity);
            assertTrue(titles(activity).contains("Episode three"));
            assertFalse(titles(activity).contains("Episode two"));
        }
    }

    /**
     * A feed that cannot be fetched stops the spinner and keeps the list.
     */
    @Test
    public void unreachableFeedKeepsTheList() {
        for (Class<? extends Activity> screen : Arrays.asList(Podcast34961.class, Audio446030.class)) {
            this.serve(FEED);
            Activity activity = this.start(screen).get();
            // With the URL gone the fetch fails; the next pass serves the feed again.
            this.host.files.remove(FEED_URL);
            this.refresh(activity);
            assertTrue(titles(activity).contains("Episode two"));
        }
    }

    private void refresh(Activity activity) {
        // Selecting the item shows the spinner at once, before the host runs the fetch.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        assertNotNull(spinner(activity));
        this.host.run();
        assertNull(spinner(activity));
    }

    /**
     * A tap on an episode row opens the episode screen on that episode.
     */
    @Test
    public void tapOnEpisodeOpensTheEpisodeScreen() {
        Activity activity = this.start(Podcast34961.class).get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Row 1 is "Episode two".
        list.getChildAt(1).performClick();
        // The episode screen is built from the intent the tap started, so the episode it shows
        // comes only from that intent's data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity episode = Robolectric.buildActivity(Podcast34961_Episode.class, intent).setup().get();
        this.host.run();
        assertEquals("Episode two", text(episode, R.id.title_text));
        // Position of the episode among the feed's two episodes.
        assertEquals("2 of 2", text(episode, R.id.track_text));
        assertEquals("The second recitation.", text(episode, R.id.description_text));
        assertEquals("Dec 8, 2020", text(episode, R.id.date_text));
    }

    /**
     * The audio screen saves its list when it is left, unless the manager is busy, and reads it
     * again when it comes back.
     */
    @Test
    public void audioScreenSavesOnLeavingAndReloadsOnComingBack() throws Exception {
        ActivityController<Audio446030> controller = this.start(Audio446030.class);
        File saved = file("Audio446030_playlist.json");
        // Deleted, so a file present after stopping can only have been written on leaving.
        assertTrue(saved.delete());
        controller.pause().stop();
        this.host.run();
        assertTrue(saved.exists());

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(0).put("title", "Saved first");
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Coming back reads the edited file: row 0 reads "Saved first", with no new fetch.
        controller.restart().resume();
        this.host.run();
        assertEquals("Saved first", titles(controller.get()).get(0));

        // The manager running, with the status that an expansion leaves.
        ServiceController<Audio446030_PlaylistManager> manager = Robolectric.buildService(Audio446030_PlaylistManager.class).create();
        SharedPreferences status = RuntimeEnvironment.getApplication().getSharedPreferences(
                "quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager", Context.MODE_PRIVATE);
        status.edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(saved.delete());
        controller.pause().stop();
        this.host.run();
        assertFalse(saved.exists());
        manager.destroy();

        // With the manager gone and the file deleted, coming back fetches the feed (count 2, after
        // the first start's 1) and saves the list again.
        status.edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.restart().resume();
        this.host.run();
        assertEquals(Integer.valueOf(2), this.host.hits.get(FEED_URL));
        assertTrue(saved.exists());
    }

    /**
     * The player keeps the same track when the list it plays is refreshed or reloaded.
     */
    @Test
    public void playerKeepsItsTrackWhenTheListIsRefreshedOrReloaded() throws Exception {
        ActivityController<Audio446030> controller = this.start(Audio446030.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // Row 4 is "Episode two".
        list.getChildAt(4).performClick();
        this.host.run();
        AudioService service = this.host.get(AudioService.class);
        assertTrue(service.isPlaying());

        // Adds "Episode zero" before the first item, so the list grows from 5 to 6 and "Episode
        // two" moves from index 4 to 5.
        this.serve(FEED.replaceFirst("<item>", "<item><title>Episode zero</title><enclosure url=\"http://podcast.example.com/zero.mp3\"/></item><item>"));
        this.refresh(controller.get());
        assertEquals(6, service.getPlaylist().size());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        assertEquals("Episode two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // Kept to check that coming back puts a new Playlist object in the player that still
        // points at the same track.
        Playlist refreshed = service.getPlaylist();
        controller.pause().stop();
        this.host.run();
        controller.restart().resume();
        this.host.run();
        assertNotSame(refreshed, service.getPlaylist());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
        assertEquals("Episode two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A refresh that ends while the screen is away keeps the player's repeat mode.
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        // The refresh is started and the screen leaves before the host runs, so the refresh ends
        // while the screen is away.
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        this.host.run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(5, service.getPlaylist().getCurrentIndex());
    }

    /**
     * setup() runs create, start and resume; host.run() lets the screen's load or fetch finish.
     */
    private <T extends Activity> ActivityController<T> start(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        this.host.run();
        return controller;
    }

    private void serve(String feed) {
        // Stored with an RSS content type as well as the bytes.
        this.host.files.put(FEED_URL, feed.getBytes(StandardCharsets.UTF_8));
        this.host.types.put(FEED_URL, "application/rss+xml");
    }

    private static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        // A filter matches only if it holds every category the intent carries, so the default
        // category is added to still match broadcasts sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private static File file(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    /**
     * The refresh item's action view is the spinner: non-null while a fetch runs, null otherwise.
     */
    private static View spinner(Activity activity) {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        return refresh.getActionView();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the rows laid out as children of the recycler, not every adapter item.
     */
    private static List<String> titles(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
