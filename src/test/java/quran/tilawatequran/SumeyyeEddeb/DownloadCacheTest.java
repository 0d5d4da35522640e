/*
 * Runs the podcast list and episode screens under Robolectric against a Host that serves fixed
 * bytes and content types per URL and counts requests per URL, then checks the shared download
 * cache through AudioCacheService and AudioCacheMap. setUp gives each test the same start: empty
 * cache registrations, mounted storage and the DOWNLOAD player type. Tests open screens through
 * startList, open or stream, tap a view or choose a context menu item, and usually call host.run()
 * before asserting on status texts, list rows, files, hit counts and cache states. Reflection
 * reads private fields, such as the MediaPlayer of AudioService and the service looper of the
 * downloader.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache of the podcast screens: download, progress, cancel, errors, delete, the
 * list's cache states, saved positions and the saved cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * ONE is given 3000 bytes in setUp. TWO is given no content there, which is why its first
     * download in failedDownloadShowsError ends with a 404.
     */
    private static final String ONE = "http://podcast.example.com/one.mp3";
    private static final String TWO = "http://podcast.example.com/two.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    /**
     * Set by startList; row() and choose() on rows read the activity it holds, so startList must
     * run before them.
     */
    private ActivityController<Podcast34961> list;

    @Before
    public void setUp() throws Exception {
        // Clears state that the static playlist manager and cache registry would otherwise carry
        // from the previous test, since they outlive each test's activities.
        Podcast34961_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast34961_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // DOWNLOAD makes the play button fetch the file before playing; stream() switches to
        // STREAM for the tests that need a saved position.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "DOWNLOAD").commit();
        host = new Host();
        host.files.put("http://podcast.example.com/feed.xml", Start.FEED.getBytes(StandardCharsets.UTF_8));
        host.types.put("http://podcast.example.com/feed.xml", "application/rss+xml");
        // Zero-filled bytes: the tests check only the length of the copy (3000) and hit counts,
        // not the content.
        host.files.put(ONE, new byte[3000]);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the podcast list and lets it load the feed. */
    private Podcast34961 startList() {
        list = Robolectric.buildActivity(Podcast34961.class).setup();
        // The activity is set up first so it can ask for the feed; host.run() then lets that load
        // finish, so the rows exist before row() reads them.
        host.run();
        return list.get();
    }

    /** Taps an episode row of the list and starts the episode screen it asks for. */
    private ActivityController<Podcast34961_Episode> open(int index) {
        row(index).performClick();
        // The click only records the intent in the shadow, so the episode activity is built by
        // hand from that same intent to get a controller.
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        ActivityController<Podcast34961_Episode> episode = Robolectric.buildActivity(Podcast34961_Episode.class, intent).setup();
        host.run();
        return episode;
    }

    /** Starts the list, then streams an episode from its screen for 3 s. */
    private ActivityController<Podcast34961_Episode> stream(int index) {
        // Committed before startList so the list and episode screen read STREAM when they start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "STREAM").commit();
        startList();
        ActivityController<Podcast34961_Episode> episode = open(index);
        play(episode);
        host.run();
        // Three seconds of playback let a position be saved; tests that use stream() expect at
        // least 2000 ms to have been kept.
        host.pass(3000);
        return episode;
    }

    private View row(int index) {
        // getChildAt counts laid-out child views, which match adapter positions here only because
        // the short feed fits on screen with no scrolling.
        return ((RecyclerView) list.get().findViewById(R.id.recycler)).getChildAt(index);
    }

    private String rowStatus(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    private static String status(ActivityController<Podcast34961_Episode> episode) {
        return ((TextView) episode.get().findViewById(R.id.status_text)).getText().toString();
    }

    private static void play(ActivityController<Podcast34961_Episode> episode) {
        episode.get().findViewById(R.id.play).performClick();
    }

    /** Opens the context menu that a long press on the view opens, and returns one of its items. */
    private static MenuItem item(View view, int id) {
        // Builds the menu that a long press would build, filled by the view's own context menu
        // listener.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // An id may match an item or a whole group; the first match wins. Returning null when
            // nothing matches lets a test assert that an item is no longer offered.
            if (menu.getItem(i).getItemId() == id || menu.getItem(i).getGroupId() == id) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks an item of the context menu of the view. */
    private static void choose(View view, int id) {
        ((android.app.Activity) view.getContext()).onContextItemSelected(item(view, id));
    }

    private static Object field(Class<?> type, String name, Object of) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read this way, such as mediaPlayer and mServiceLooper, are not
        // public.
        field.setAccessible(true);
        return field.get(of);
    }

    @Test
    public void playDownloadsThenPlaysLocalCopy() throws Exception {
        startList();
        ActivityController<Podcast34961_Episode> episode = open(0);
        final List<String> shown = new ArrayList<>();
        ((TextView) episode.get().findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
        play(episode);
        host.run();
        assertTrue(shown.toString(), shown.contains("Downloading 3.00 kB of 3.00 kB"));
        ProgressBar bar = episode.get().findViewById(R.id.download_progress);
        // 3000 bytes is 2 whole kilobytes (3000 / 1024 = 2), matching TimeFormatter.toKilobytes,
        // so max and progress are both 2 once the download completes.
        assertEquals(2, bar.getMax());
        assertEquals(2, bar.getProgress());
        assertEquals("Downloaded", status(episode));
        String path = host.get(AudioCacheService.class).getPath(ONE);
        assertEquals(3000, new File(path).length());

        // A second tap on play must play the local copy; a single hit on ONE shows the file was
        // not fetched again.
        play(episode);
        host.run();
        MediaPlayer player = (MediaPlayer) field(AudioService.class, "mediaPlayer", host.get(AudioService.class));
        assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
        assertEquals(1, (int) host.hits.get(ONE));
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        startList();
        ActivityController<Podcast34961_Episode> episode = open(0);
        play(episode);
        // The downloader takes the request but its worker waits, as a busy one would.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = host.get(FileDownloader.class);
        // Pausing the downloader's IntentService looper keeps onHandleIntent from running, so the
        // request stays queued until the cancel.
        shadowOf((Looper) field(IntentService.class, "mServiceLooper", downloader)).pause();
        // Delivers the request that the screen started directly, because Robolectric only records
        // started services.
        downloader.onStartCommand(request, 0, 1);
        host.run();
        // Menu item 13 is picked while the request is still queued; the asserts show the file was
        // never requested and its cache status is CANCELLED.
        choose(episode.get().findViewById(R.id.play), 13);
        host.run();
        assertEquals("Download cancelled", status(episode));
        assertNull(host.hits.get(ONE));
        assertFalse(host.get(AudioCacheService.class).isDownloaded(ONE));
        assertEquals(CacheItem.Status.CANCELLED, host.get(AudioCacheService.class).getStatus(ONE));
    }

    @Test
    public void failedDownloadShowsError() {
        startList();
        ActivityController<Podcast34961_Episode> episode = open(1);
        play(episode);
        host.run();
        assertEquals("Error: Server error 404 Not Found", status(episode));
        assertEquals("Server error 404 Not Found", ShadowToast.getTextOfLatestToast());

        // An HTML page in place of the audio is refused, whatever its parameters.
        host.files.put(TWO, "<html></html>".getBytes(StandardCharsets.UTF_8));
        host.types.put(TWO, "text/html; charset=UTF-8");
        play(episode);
        host.run();
        assertEquals("Error: The server sent text/html; charset=UTF-8 instead of audio", status(episode));
        assertFalse(host.get(AudioCacheService.class).isDownloaded(TWO));
        assertFalse(new File(host.get(AudioCacheService.class).getPath(TWO)).exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() {
        startList();
        ActivityController<Podcast34961_Episode> episode = open(0);
        AudioCacheService cache = host.get(AudioCacheService.class);
        play(episode);
        host.run();
        String path = cache.getPath(ONE);
        // Menu item 19 on the episode screen; the file goes, the status reads "Deleted", and after
        // 4500 ms the status is cleared and the entry is READY again.
        choose(episode.get().findViewById(R.id.play), 19);
        host.run();
        assertFalse(new File(path).exists());
        assertEquals("Deleted", status(episode));
        host.pass(4500);
        assertEquals("", status(episode));
        assertEquals(CacheItem.Status.READY, cache.getStatus(ONE));

        play(episode);
        host.run();
        path = cache.getPath(ONE);
        assertEquals("Downloaded", rowStatus(0));
        ShadowToast.reset();
        // The same item 19 on a list row works too, reporting through a toast and the row's status
        // text instead.
        choose(row(0), 19);
        host.run();
        assertFalse(new File(path).exists());
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", rowStatus(0));
    }

    @Test
    public void listShowsCacheStatusAndSyncDropsMissingFiles() {
        startList();
        ActivityController<Podcast34961_Episode> episode = open(0);
        play(episode);
        host.run();
        // The episode screen is destroyed so the list's rows are read with no episode screen in
        // front.
        episode.pause().stop().destroy();
        AudioCacheService cache = host.get(AudioCacheService.class);
        assertEquals("Downloaded", rowStatus(0));
        assertEquals("", rowStatus(1));

        // The sync of a restarted list keeps a download whose file is there.
        list.pause().stop();
        // Restarting the list triggers the sync that checks downloaded entries against their
        // files; with the file present the entry is kept.
        list.restart().resume();
        host.run();
        assertTrue(cache.isDownloaded(ONE));

        assertTrue(new File(cache.getPath(ONE)).delete());
        list.pause().stop();
        list.restart().resume();
        host.run();
        assertFalse(cache.isDownloaded(ONE));
        // Once the file is gone, the sync clears the downloaded flag, and the row's menu no longer
        // offers item 19.
        assertNull(item(row(0), 19));
    }

    @Test
    public void positionIsKeptInCache() {
        host.files.put("http://podcast.example.com/feed.xml",
                Start.FEED.replace("</title><description>", "</title><duration>10</duration><description>").getBytes(StandardCharsets.UTF_8));
        ActivityController<Podcast34961_Episode> episode = stream(0);
        int saved = host.get(AudioCacheService.class).getProgress(ONE);
        assertTrue(saved >= 2000);
        episode.pause().stop().destroy();
        // Plays another episode in between, so the saved position of ONE must come from the cache
        // rather than from the player.
        episode = open(1);
        play(episode);
        host.run();
        episode.pause().stop().destroy();

        episode = open(0);
        SeekBar seekBar = episode.get().findViewById(R.id.seekbar);
        assertEquals(saved, seekBar.getProgress());
        assertEquals(TimeFormatter.formatTime(saved), ((TextView) episode.get().findViewById(R.id.time_current)).getText().toString());
        play(episode);
        host.run();
        PlaybackTest.option(host, episode.get(), R.id.rewind);
        // Rewind resets both the seek bar and the saved progress of ONE to 0.
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, host.get(AudioCacheService.class).getProgress(ONE));
    }

    @Test
    public void positionWithoutDurationIsKeptWhileAnotherEpisodePlays() {
        ActivityController<Podcast34961_Episode> episode = stream(0);
        int saved = host.get(AudioCacheService.class).getProgress(ONE);
        // Picks menu items 14 and then 16 on the second row while ONE's screen is reopened; ONE's
        // seek bar must keep its saved position through both.
        choose(row(1), 14);
        host.run();
        episode = open(0);
        SeekBar seekBar = episode.get().findViewById(R.id.seekbar);
        assertEquals(saved, seekBar.getProgress());
        choose(row(1), 16);
        host.run();
        assertEquals(saved, seekBar.getProgress());
        play(episode);
        host.run();
        // Playback resumes from the saved position rather than from the start.
        assertTrue(host.get(AudioService.class).getPosition() >= saved);
    }

    @Test
    public void goToThePausedEpisodeShowsWhereItIs() {
        stream(0).pause().stop().destroy();
        choose(row(1), 14);
        host.run();
        host.pass(1000);
        choose(row(1), 16);
        host.run();
        ActivityController<Podcast34961_Episode> episode = open(0);
        PlaybackTest.option(host, episode.get(), R.id.goto_current_track);
        SeekBar seekBar = episode.get().findViewById(R.id.seekbar);
        // The seek bar shows the position where the service currently holds playback, not ONE's
        // saved position.
        assertEquals(host.get(AudioService.class).getPosition(), seekBar.getProgress());
    }

    @Test
    public void downloadKeepsNoPositionOfAnotherEpisode() {
        ActivityController<Podcast34961_Episode> episode = stream(1);
        episode.pause().stop().destroy();

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("player_type", "DOWNLOAD").commit();
        episode = open(0);
        play(episode);
        host.run();
        assertEquals("Downloaded", status(episode));
        // The service still holds the position of the streamed episode, yet none of it is saved as
        // the progress of ONE.
        assertTrue(host.get(AudioService.class).getPosition() >= 2000);
        assertEquals(0, host.get(AudioCacheService.class).getProgress(ONE));
    }

    @Test
    public void cacheSurvivesServiceRestart() throws Exception {
        // An older per-podcast cache file, merged into the shared one and then deleted.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(TWO, 5000);
        AudioCacheSaver.write(app, "Podcast34961_cache.dat", old);
        startList();
        ActivityController<Podcast34961_Episode> episode = open(0);
        play(episode);
        host.run();
        episode.pause().stop().destroy();
        list.pause().stop().destroy();
        host.run();
        AudioCacheService cache = host.get(AudioCacheService.class);
        String path = cache.getPath(ONE);
        assertFalse(app.getFileStreamPath("Podcast34961_cache.dat").exists());

        // A new process: the registry is empty and the service is created again.
        cache.onDestroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        assertTrue(cache.isDownloaded(ONE));
        assertEquals(path, cache.getPath(ONE));
        // The 5000 ms progress of TWO from the merged per-podcast file survived in the shared
        // file.
        assertEquals(5000, cache.getProgress(TWO));
    }

    @Test
    public void downloadSkipsOnlyKeptFilesThatExist() {
        AudioCacheService cache = host.get(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(cache.downloadFile(ONE, false));
        host.run();
        String path = cache.getPath(ONE);
        // A second request for a file that is already downloaded and present makes no new request:
        // hits stay at 1 and the status is READY.
        assertTrue(cache.downloadFile(ONE, false));
        host.run();
        assertEquals(1, (int) host.hits.get(ONE));
        assertEquals(CacheItem.Status.READY, cache.getStatus(ONE));

        assertTrue(new File(path).delete());
        // With the kept file deleted, the same request downloads again, so the hit count rises to
        // 2 and a new file exists.
        assertTrue(cache.downloadFile(ONE, false));
        host.run();
        assertEquals(2, (int) host.hits.get(ONE));
        assertTrue(cache.isDownloaded(ONE));
        assertTrue(new File(cache.getPath(ONE)).exists());
        // The skipped request left no download behind, so the last one ends the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // No active network: downloadFile returns false at once, leaves TWO with status NONE and
        // keeps the service out of the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(TWO, false));
        assertEquals(CacheItem.Status.NONE, cache.getStatus(TWO));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void fullCacheDropsOldestEntriesButNotDownloads() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // A limit of 2 entries with three keys set below means one entry must be dropped; the
        // callback records each drop and its result.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(String key, String filePath, boolean result) {
                deleted.add(key + " " + result);
            }
        });
        File kept = new File(app.getFilesDir(), "1.mp3");
        File old = new File(app.getFilesDir(), "2.mp3");
        assertTrue(kept.createNewFile() && old.createNewFile());
        map.setPath(ONE, kept.getPath());
        map.setDownloaded(ONE, true);
        map.setPath(TWO, old.getPath());
        // The third key overflows the map. ONE is downloaded and kept, so TWO goes: its entry and
        // its file are removed, and the callback gets true for it.
        map.setStatus("http://podcast.example.com/three.mp3", CacheItem.Status.QUEUED);
        host.run();
        assertTrue(map.isDownloaded(ONE) && kept.exists());
        assertFalse(map.contains(TWO) || old.exists());
        assertEquals("[" + TWO + " true]", deleted.toString());
    }
}
