package quran.tilawatequran.SumeyyeEddeb;

/**
 * The status of a SHOUTcast live stream, as given by the server's status page.
 * <p>
 * {@link #empty()} always returns the same instance, so callers compare with it by reference to
 * tell that no status is known.
 * </p>
 */
public class StreamInfo {
    /**
     * Non-zero when the stream source is connected to the server (online).
     */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * The bitrate of the stream in kbit/s.
     */
    public final int bitrate;
    /**
     * The title of the song being played, never null.
     */
    private final String songTitle;

    /**
     * The arguments come in the order of the fields of the server's status line.
     */
    public StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return the title of the song being played, or "" when there is none.
     */
    public String getSongTitle() {
        return this.songTitle;
    }

    /**
     * @return the shared instance that stands for "no status known".
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
}
