/*
 * Each test opens a fresh Host and audio screen, taps a row to start a track, then lets time run
 * past each track's end and reads the title view or the service state. The audio screen's list has
 * five rows; the last is "Episode two" and row 0 is "Bismillah". Repeat and shuffle are switched
 * through the screen's indicator buttons, so the test also relies on their click cycles.
 */
package quran.tilawatequran.SumeyyeEddeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * What AudioService plays when a track of the audio screen ends, by repeat mode and play order.
 */
@RunWith(RobolectricTestRunner.class)
public class EndOfTrackTest {
    private Host host;
    private Audio446030 audio;

    @Before
    public void setUp() throws Exception {
        host = PlaybackTest.open();
        audio = PlaybackTest.start(host, Audio446030.class, null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void endTrack() {
        // 100 ms more than the 10000 ms every source reports, so the idled window holds the
        // completion; pass then delivers whatever service starts the end triggers.
        host.pass(Host.TRACK_MILLIS + 100);
    }

    private String title() {
        return PlaybackTest.text(audio, R.id.track_title);
    }

    @Test
    public void repeatModesDecideWhatFollowsTheEnd() {
        // Row 3 is followed by the last row, "Episode two". With repeat off, the end of that last
        // track stops the service and empties the title.
        PlaybackTest.tapRow(host, audio, 3);
        endTrack();
        assertEquals("Episode two", title());
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, host.get(AudioService.class).getPlaybackState());
        assertEquals("", title());

        // The first repeat click selects one-track repeat, so the last row replays from 0:00 and
        // stays Playing instead of stopping.
        PlaybackTest.click(host, audio, R.id.indicator_repeat);
        PlaybackTest.tapRow(host, audio, 4);
        endTrack();
        assertEquals("Episode two", title());
        assertEquals(AudioService.PlaybackState.Playing, host.get(AudioService.class).getPlaybackState());
        assertEquals("0:00", PlaybackTest.text(audio, R.id.time_current));

        // The second click selects all-tracks repeat, so the end of the last row wraps to row 0.
        PlaybackTest.click(host, audio, R.id.indicator_repeat);
        endTrack();
        assertEquals("Bismillah", title());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        PlaybackTest.click(host, audio, R.id.indicator_shuffle);
        PlaybackTest.tapRow(host, audio, 2);
        AudioService service = host.get(AudioService.class);
        List<Integer> played = new ArrayList<>();
        // The cap of 10 ends the loop if shuffle replays tracks forever; with repeat off the
        // service stops after the fifth track, so five distinct indices starting at the tapped row
        // 2 are expected.
        while (service.isPlaying() && played.size() < 10) {
            played.add(service.trackIndex);
            endTrack();
        }
        assertEquals(5, played.size());
        assertEquals(5, new HashSet<>(played).size());
        assertEquals(2, (int) played.get(0));
    }
}
