/*
 * Checks two paths of the podcast side against a Host that serves the feed over HTTP. A PODCAST
 * entry given to PlaylistBuilder is fetched and parsed into episodes, and DateParser is checked on
 * its own. A saved playlist file is loaded back through Podcast34961_PlaylistManager's ACTION_LOAD
 * intent, whose result the test reads back as a PlaylistStatus. Each test resets the manager's
 * static playlist before building a Host, so nothing carries over between tests.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Reading podcast feeds into episodes, and the playlist files the managers load by age.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedAndStoreTest {
    /**
     * Host looks up response bodies by the full request URL, so this exact string is both the
     * playlist entry and the key in host.files.
     */
    private static final String FEED_URL = "http://podcast.example.com/feed.xml";
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static and outlives a test; a list from an earlier test would
        // otherwise be returned by getCurrentPlaylist.
        Podcast34961_PlaylistManager.setCurrentPlaylist(null);
        this.host = new Host();
    }

    @After
    public void tearDown() {
        this.host.close();
    }

    /**
     * A feed entry becomes its episodes after the direct tracks before it, with their fields and
     * durations in three forms; an item without enclosure is left out.
     */
    @Test
    public void feedEntryIsReplacedByItsEpisodes() {
        // Five items, one without enclosure. Durations come in three forms: "1:02:03" is 1*3600 +
        // 2*60 + 3 = 3723 s, "02:03" is 123 s and "45" is 45 s; the unreadable "soon" gives 0.
        this.host.files.put(FEED_URL, ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Feed</title>"
                + item("Long", "<pubDate>Tue, 08 Dec 2020 10:00:00 GMT</pubDate><itunes:author>Reader</itunes:author><itunes:duration>1:02:03</itunes:duration>")
                + item("Short", "<pubDate>someday</pubDate><itunes:duration>02:03</itunes:duration>")
                + "<item><title>No enclosure</title></item>"
                + item("Seconds", "<itunes:duration>45</itunes:duration>")
                + item("Unknown", "<itunes:duration>soon</itunes:duration>")
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        // The builder takes parallel arrays of URIs, titles, descriptions and types. Index 1 is
        // the PODCAST entry that is replaced; the ASSET entry at index 0 stays first.
        Playlist playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {"a.mp3", FEED_URL},
                new String[] {"A", "Feed"}, new String[] {"", ""}, new String[] {"ASSET", "PODCAST"}).build();

        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        // The feed entry expands into four episodes in feed order; the item without an enclosure
        // is dropped.
        assertEquals("[A, Long, Short, Seconds, Unknown]", titles.toString());
        // Index 1 is the first episode, because the direct track "A" occupies index 0.
        AudioItem first = playlist.getItem(1);
        assertEquals("http://podcast.example.com/Long.mp3", first.uri);
        assertEquals(AudioItem.Type.REMOTE_FILE, first.type);
        assertEquals("About Long", first.description);
        // A readable pubDate is copied into year; for "someday" year stays null while the raw
        // pubDate text is kept.
        assertEquals("Tue, 08 Dec 2020 10:00:00 GMT", first.year);
        assertEquals("Reader", first.artist);
        assertEquals(3723, first.duration);
        assertEquals("someday", playlist.getItem(2).pubDate);
        assertNull(playlist.getItem(2).year);
        assertEquals(123, playlist.getItem(2).duration);
        assertEquals(45, playlist.getItem(3).duration);
        assertEquals(0, playlist.getItem(4).duration);
    }

    private static String item(String title, String extra) {
        return "<item><title>" + title + "</title><description>About " + title + "</description>" + extra
                + "<enclosure url=\"http://podcast.example.com/" + title + ".mp3\" type=\"audio/mpeg\"/></item>";
    }

    /**
     * A feed that is not well-formed fails the whole build.
     */
    @Test
    public void brokenFeedFailsTheBuild() {
        // The body is cut off inside an item, so the XML is not well-formed; build is expected to
        // return null rather than a partial list.
        this.host.files.put(FEED_URL, "<rss><channel><item><title>Cut".getBytes(StandardCharsets.UTF_8));
        assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {FEED_URL},
                new String[] {"Feed"}, new String[] {""}, new String[] {"PODCAST"}).build());
    }

    /**
     * Feed dates with and without day name, with zone names and offsets, and ISO 8601; other
     * text is no date.
     */
    @Test
    public void feedDatesAreRead() {
        long time = DateParser.parse("Tue, 08 Dec 2020 10:00:00 GMT").getTime();
        // Every later form must give this same instant. "11:00 +0100" and "05:00 EST" both shift
        // to 10:00 UTC, the two-digit "20" is read as 2020, and "UT" is taken as UTC.
        assertEquals(1607421600000L, time);
        assertEquals(time, DateParser.parse("8 Dec 2020 11:00:00 +0100").getTime());
        assertEquals(time, DateParser.parse("Tue, 08 Dec 20 05:00 EST").getTime());
        assertEquals(time, DateParser.parse("Tue, 08 Dec 2020 10:00:00 UT").getTime());
        assertEquals(time, DateParser.parse("2020-12-08T11:00:00+01:00").getTime());
        assertEquals(time, DateParser.parse("2020-12-08T10:00:00Z").getTime());
        assertNull(DateParser.parse("someday"));
        // Trailing text after a valid date rejects the whole string, so the parser must match the
        // full input, not just a prefix.
        assertNull(DateParser.parse("Tue, 08 Dec 2020 10:00:00 GMT and more"));
    }

    /**
     * The manager takes a saved file only within the maximum age (0 is no limit); a file from the
     * future is stale. A loaded list is the one that was saved.
     */
    @Test
    public void savedFileIsLoadedOnlyWithinItsAge() throws Exception {
        // Duration and pubDate are set after build, so the assertions below show that the store
        // writes those fields and reads them back.
        Playlist saved = new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {"a.mp3"},
                new String[] {"A"}, new String[] {"About A"}, new String[] {"ASSET"}).build();
        saved.getItem(0).duration = 61;
        saved.getItem(0).pubDate = "Tue, 08 Dec 2020 10:00:00 GMT";
        new Playlist.PlaylistStore(saved).save(this.app, "test.json");

        // Each load rewrites the file's age. An age of 2 h is within a 3 h limit (FRESH) and over
        // a 1 h limit (STALE). A limit of 0 accepts even 1000 h, and an age of -1 h puts the
        // timestamp in the future, which is STALE.
        assertEquals(PlaylistStatus.FRESH, this.load(2 * HOUR, 3 * HOUR));
        Playlist loaded = Podcast34961_PlaylistManager.getCurrentPlaylist();
        // loaded is read from the file, so matches is what ties it to saved, not object identity.
        assertTrue(saved.matches(loaded));
        assertEquals(61, loaded.getItem(0).duration);
        assertEquals("About A", loaded.getItem(0).description);
        assertEquals(saved.getItem(0).pubDate, loaded.getItem(0).pubDate);
        assertEquals(PlaylistStatus.STALE, this.load(2 * HOUR, HOUR));
        assertEquals(PlaylistStatus.FRESH, this.load(1000 * HOUR, 0));
        assertEquals(PlaylistStatus.STALE, this.load(-HOUR, 3 * HOUR));
    }

    /**
     * A missing or broken file is reported and keeps the manager's playlist.
     */
    @Test
    public void missingOrBrokenFileIsNotLoaded() throws Exception {
        // An empty list set beforehand lets the last assertion check by identity that failed loads
        // leave it in place.
        Playlist kept = new Playlist.PlaylistBuilder("id", "title").build();
        Podcast34961_PlaylistManager.setCurrentPlaylist(kept);
        // A null age leaves the file untouched; since test.json has not been written in this test,
        // the load reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, this.load(null, HOUR));
        // The JSON is cut off after the first key, so the file exists but cannot be parsed.
        Files.write(new File(this.app.getFilesDir(), "test.json").toPath(), "{\"timestamp\":1,".getBytes(StandardCharsets.UTF_8));
        assertEquals(PlaylistStatus.ERROR_LOADING, this.load(null, HOUR));
        assertSame(kept, Podcast34961_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * Makes the saved file the given age (none when null) and has the podcast manager load it.
     */
    private PlaylistStatus load(Long ageMillis, long maxAgeMillis) throws Exception {
        // The saved file's "timestamp" is rewritten to now minus the age, so freshness is tested
        // without waiting on the clock.
        File file = new File(this.app.getFilesDir(), "test.json");
        if (ageMillis != null) {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - ageMillis);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Host.run delivers this started intent to the manager, which is an IntentService, and
        // idles its worker looper, so the load has finished before readStatus reads the result.
        this.app.startService(new Intent(Podcast34961_PlaylistManager.ACTION_LOAD, null, this.app, Podcast34961_PlaylistManager.class)
                .putExtra(Podcast34961_PlaylistManager.EXTRA_FILENAME, "test.json")
                .putExtra(Podcast34961_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis));
        this.host.run();
        return Podcast34961_PlaylistManager.readStatus(this.app);
    }
}
