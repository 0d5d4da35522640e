/*
 * Drives the three screens (Audio446030, Podcast34961 and Podcast34961_Episode) through their
 * views and menus against the AudioService instance kept by Host, then checks the service state
 * and what each screen shows. The static helpers are shared with EndOfTrackTest. Each helper
 * performs one UI action and then calls host.run, so started intents and queued looper work finish
 * before the next assertion. Time is advanced only through host.pass, and every track reports the
 * 10000 ms duration Host gives MediaPlayer, so positions and track ends are predictable.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the three screens through AudioService: what each screen's controls, menus and
 * the service's broadcasts show.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The URL of the feed's first episode, "Episode one". It is the key for injecting MediaPlayer
     * errors and timing, and it is served as a file in the download test.
     */
    static final String ONE = "http://podcast.example.com/one.mp3";
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = open();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Clears the statics a former test left, and serves the podcast feed. */
    static Host open() throws Exception {
        // Both managers' current playlists and the cache registration are statics that would carry
        // one test's state into the next.
        Audio446030_PlaylistManager.setCurrentPlaylist(null);
        Podcast34961_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        Host host = new Host();
        // The feed gets an RSS content type; any other URL would default to audio/mpeg in Host.
        host.files.put("http://podcast.example.com/feed.xml", Start.FEED.getBytes(StandardCharsets.UTF_8));
        host.types.put("http://podcast.example.com/feed.xml", "application/rss+xml");
        return host;
    }

    /**
     * setup takes the activity through create, start and resume; host.run then delivers any
     * service starts the screen made while opening.
     */
    static <T extends Activity> T start(Host host, Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        return activity;
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * row is a child index of the RecyclerView, so it means a visible row, not an adapter position
     * beyond the screen.
     */
    static void tapRow(Host host, Activity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void option(Host host, Activity activity, int id) {
        // The item comes from the menu Robolectric keeps for the activity, so the screen's own
        // onOptionsItemSelected handles it exactly as for a real tap.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        host.run();
    }

    /** Opens the context menu of a podcast row as the screen fills it and picks the item of a group. */
    static void contextItem(Host host, Podcast34961 activity, int row, int group) {
        // The menu is filled by the row's own context-menu creation. The loop keeps the last item
        // whose group matches; if none matches, null is passed to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            chosen = (menu.getItem(i).getGroupId() == group) ? menu.getItem(i) : chosen;
        }
        activity.onContextItemSelected(chosen);
        host.run();
    }

    /** Opens the episode screen by a tap on a podcast row. */
    static Podcast34961_Episode openEpisode(Host host, Podcast34961 list, int row) {
        tapRow(host, list, row);
        // The tap only records the started activity intent; building the episode screen from that
        // intent is what actually opens it.
        return start(host, Podcast34961_Episode.class, shadowOf(list).getNextStartedActivity());
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    @Test
    public void audioTapOnTrackPlaysIt() {
        Audio446030 audio = start(host, Audio446030.class, null);
        tapRow(host, audio, 1);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Recitation 1", text(audio, R.id.track_title));
        // The playing row is expected in bold in the list.
        Typeface face = ((TextView) ((RecyclerView) audio.findViewById(R.id.recycler)).getChildAt(1).findViewById(R.id.row_title)).getTypeface();
        assertEquals(Typeface.BOLD, face.getStyle());
        // After 3500 ms the position display floors to whole seconds, "0:03", and the 10000 ms
        // total shows as "0:10".
        host.pass(3500);
        assertEquals("0:03", text(audio, R.id.time_current));
        assertEquals("0:10", text(audio, R.id.time_total));
        assertTrue(((SeekBar) audio.findViewById(R.id.seekbar)).getProgress() >= 3000);
    }

    @Test
    public void audioControlBarPausesBlinksPlaysAndSkips() {
        Audio446030 audio = start(host, Audio446030.class, null);
        tapRow(host, audio, 1);
        click(host, audio, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        // While paused the time view is expected hidden at 600 ms and shown again by 1100 ms, so
        // it blinks.
        host.pass(600);
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.time_current).getVisibility());
        host.pass(500);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.time_current).getVisibility());
        click(host, audio, R.id.play);
        host.pass(600);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(View.VISIBLE, audio.findViewById(R.id.time_current).getVisibility());
        // From row 1, next moves to row 2 ("Quran Radio"); two prevs then go back to row 0
        // ("Bismillah") and playback stays on.
        click(host, audio, R.id.next);
        assertEquals("Quran Radio", text(audio, R.id.track_title));
        click(host, audio, R.id.prev);
        click(host, audio, R.id.prev);
        assertEquals("Bismillah", text(audio, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
    }

    @Test
    public void audioSeekBarDragSeeks() {
        Audio446030 audio = start(host, Audio446030.class, null);
        tapRow(host, audio, 0);
        SeekBar bar = audio.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; the test expects the service to seek to exactly 7000 ms
        // and the time view to read "0:07".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        host.run();
        assertEquals(7000, service().getPosition());
        assertEquals("0:07", text(audio, R.id.time_current));
    }

    @Test
    public void audioShuffleAndRepeatButtonsCycleModes() {
        Audio446030 audio = start(host, Audio446030.class, null);
        tapRow(host, audio, 0);
        ImageView shuffle = audio.findViewById(R.id.indicator_shuffle);
        // The indicator's state is compared through its color filter; only the off state is
        // expected to bring back the first filter.
        Object offTint = shuffle.getColorFilter();
        click(host, audio, R.id.indicator_shuffle);
        assertEquals(audio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service().getPlayOrder());
        click(host, audio, R.id.indicator_shuffle);
        assertEquals(audio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(offTint, shuffle.getColorFilter());
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, service().getPlayOrder());

        // Each click advances repeat one step, ONE_TRACK then ALL_TRACKS then OFF, each with its
        // own toast; only the third click restores the off tint.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        ImageView repeat = audio.findViewById(R.id.indicator_repeat);
        Object repeatOffTint = repeat.getColorFilter();
        for (int i = 0; i < 3; i++) {
            click(host, audio, R.id.indicator_repeat);
            assertEquals(audio.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service().getRepeatMode());
            assertEquals(i == 2, repeatOffTint.equals(repeat.getColorFilter()));
        }
    }

    @Test
    public void audioOptionsShareThePlayingTitleAndStop() {
        Audio446030 audio = start(host, Audio446030.class, null);
        tapRow(host, audio, 1);
        option(host, audio, R.id.share);
        Intent share = shadowOf(audio).getNextStartedActivity();
        // The shared text is "Listening to", then the playing title, then its URI.
        assertEquals("Listening to Recitation 1 http://audio.example.com/recitation1.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
        option(host, audio, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(audio, R.id.track_title));
        assertEquals("0:00", text(audio, R.id.time_current));
    }

    @Test
    public void playerErrorReachesTheScreens() {
        // Preparing ONE throws, so play on episode one's screen leaves the service Stopped and the
        // screen shows the ERROR label.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException());
        Podcast34961_Episode episode = openEpisode(host, start(host, Podcast34961.class, null), 0);
        click(host, episode, R.id.play);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals(CacheItem.Status.ERROR.getLabel(episode), text(episode, R.id.status_text));
        Audio446030 audio = start(host, Audio446030.class, null);
        // Row 3 of the audio screen is the same episode; its title gets the "Unable to play"
        // prefix from the failure.
        tapRow(host, audio, 3);
        assertEquals("Unable to play Episode one", text(audio, R.id.track_title));
    }

    @Test
    public void podcastContextMenuPlaysPausesRewindsAndStops() {
        Podcast34961 list = start(host, Podcast34961.class, null);
        // Context groups are picked by id. After group 14 row 1 plays episode two, 16 pauses it,
        // 18 sets the position to 0 and 17 stops it.
        contextItem(host, list, 1, 14);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("http://podcast.example.com/two.mp3", service().getCurrentItem().uri);
        host.pass(2000);
        contextItem(host, list, 1, 16);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        contextItem(host, list, 1, 18);
        assertEquals(0, service().getPosition());
        // Once rewound, a paused episode resumes where it is, not at the saved 0.
        contextItem(host, list, 1, 14);
        host.pass(3000);
        contextItem(host, list, 1, 16);
        contextItem(host, list, 1, 14);
        assertTrue(service().getPosition() >= 3000);
        contextItem(host, list, 1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
    }

    @Test
    public void podcastRepeatIsKeptAndLeavesOtherListsAlone() {
        tapRow(host, start(host, Audio446030.class, null), 0);
        // Choosing all-tracks repeat on the podcast screen while the audio screen's list plays
        // must not change the service's repeat mode.
        option(host, start(host, Podcast34961.class, null), R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        // A podcast screen that loads the list again keeps the choice.
        contextItem(host, start(host, Podcast34961.class, null), 0, 14);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    /** The rows of the podcast list whose status reads Streaming. */
    private static String streamingRows(Podcast34961 list) {
        // The result joins the child indices whose status starts with the Streaming label, e.g.
        // "1" when only row 1 streams and "" when none does.
        RecyclerView recycler = list.findViewById(R.id.recycler);
        String rows = "";
        for (int i = 0; i < recycler.getChildCount(); i++) {
            String status = ((TextView) recycler.getChildAt(i).findViewById(R.id.row_status)).getText().toString();
            rows += status.startsWith(CacheItem.Status.STREAMING.getLabel(list)) ? i : "";
        }
        return rows;
    }

    @Test
    public void podcastRowsLeftByThePlayerStopStreaming() {
        Podcast34961 list = start(host, Podcast34961.class, null);
        // Playing row 1 after row 0 leaves only row 1 streaming; going back to row 0 must clear
        // row 1's status.
        contextItem(host, list, 0, 14);
        contextItem(host, list, 1, 14);
        assertEquals("1", streamingRows(list));
        contextItem(host, list, 0, 14);
        assertEquals("0", streamingRows(list));
        // 10100 ms ends episode one, so playback moves on and row 1 streams again; stop then
        // clears every row.
        host.pass(Host.TRACK_MILLIS + 100);
        assertEquals("1", streamingRows(list));
        option(host, list, R.id.stop);
        assertEquals("", streamingRows(list));
    }

    @Test
    public void podcastGoToCurrentTrackOpensItsEpisode() {
        Podcast34961 list = start(host, Podcast34961.class, null);
        contextItem(host, list, 1, 14);
        // goto_current_track records an activity intent, which is then built to check that it
        // opens episode two.
        option(host, list, R.id.goto_current_track);
        Podcast34961_Episode episode = start(host, Podcast34961_Episode.class, shadowOf(list).getNextStartedActivity());
        assertEquals("Episode two", text(episode, R.id.title_text));
    }

    @Test
    public void episodePlayAndPauseButtonsAndStatusLine() {
        // A 1000 ms preparation delay keeps the status on "buffering" first. After 3500 ms the
        // position is 3500 - 1000 = 2500 ms, shown as "0:02".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 1000));
        Podcast34961_Episode episode = openEpisode(host, start(host, Podcast34961.class, null), 0);
        click(host, episode, R.id.play);
        assertTrue(service().isStreaming());
        assertEquals(episode.getString(R.string.buffering), text(episode, R.id.status_text));
        host.pass(3500);
        assertEquals(CacheItem.Status.STREAMING.getLabel(episode), text(episode, R.id.status_text));
        assertEquals("0:02", text(episode, R.id.time_current));
        assertEquals("0:10", text(episode, R.id.time_total));
        // While playing, the play button is gone and the pause button replaces it.
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
        click(host, episode, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertEquals(CacheItem.Status.PAUSED.getLabel(episode), text(episode, R.id.status_text));
        click(host, episode, R.id.play);
        assertEquals(CacheItem.Status.STREAMING.getLabel(episode), text(episode, R.id.status_text));
    }

    @Test
    public void pausedEpisodeShowsItsTime() {
        Podcast34961_Episode episode = openEpisode(host, start(host, Podcast34961.class, null), 0);
        click(host, episode, R.id.play);
        // The test expects the time hidden at 600 ms after play, and shown 1100 ms after the
        // pause.
        host.pass(600);
        assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());
        click(host, episode, R.id.pause);
        host.pass(1100);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void episodeOptionsGoToCurrentRewindAndStop() {
        Podcast34961 list = start(host, Podcast34961.class, null);
        contextItem(host, list, 1, 14);
        // Episode one's screen is opened while episode two plays, and 2500 ms pass before the
        // rewind.
        Podcast34961_Episode episode = openEpisode(host, list, 0);
        host.pass(2500);
        // Rewind on another episode's screen leaves the playing one where it is.
        option(host, episode, R.id.rewind);
        assertTrue(service().getPosition() >= 2000);
        // After goto_current_track the same screen shows episode two, so the next rewind acts on
        // the playing track and sets its position to 0.
        option(host, episode, R.id.goto_current_track);
        assertEquals("Episode two", text(episode, R.id.title_text));
        option(host, episode, R.id.rewind);
        assertEquals(0, service().getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        option(host, episode, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(episode, R.id.status_text));
    }

    @Test
    public void episodeFollowsTrackChanged() {
        Podcast34961_Episode episode = openEpisode(host, start(host, Podcast34961.class, null), 0);
        click(host, episode, R.id.play);
        // Ending episode one moves playback to episode two, and the open episode screen switches
        // to it and shows Streaming.
        host.pass(Host.TRACK_MILLIS + 100);
        assertEquals("Episode two", text(episode, R.id.title_text));
        assertEquals(CacheItem.Status.STREAMING.getLabel(episode), text(episode, R.id.status_text));
        // A track of the audio screen's list leaves the episode shown.
        tapRow(host, start(host, Audio446030.class, null), 0);
        assertEquals("Episode two", text(episode, R.id.title_text));
    }

    @Test
    public void downloadedEpisodePlaysFromTheCache() {
        // Mounted external storage and the DOWNLOAD player type are set before the episode screen
        // opens, and ONE is served as four bytes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.files.put(ONE, new byte[] {1, 2, 3, 4});
        Podcast34961 list = start(host, Podcast34961.class, null);
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("player_type", PlayerType.DOWNLOAD.name()).commit();
        Podcast34961_Episode episode = openEpisode(host, list, 0);
        // In download mode, play on the episode screen downloads the file instead of playing it,
        // so the status reads Downloaded.
        click(host, episode, R.id.play);
        assertEquals(CacheItem.Status.DOWNLOADED.getLabel(episode), text(episode, R.id.status_text));
        contextItem(host, list, 0, 15);
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        // Playback comes from the local file, and a single request for ONE shows that the file was
        // fetched only once, for the download.
        assertTrue(service().isPlayingLocalFile());
        assertEquals(1, (int) host.hits.get(ONE));
        assertEquals(CacheItem.Status.PLAYING.getLabel(episode), text(episode, R.id.status_text));
    }
}
