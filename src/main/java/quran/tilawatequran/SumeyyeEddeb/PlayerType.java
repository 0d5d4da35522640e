package quran.tilawatequran.SumeyyeEddeb;

/**
 * How a podcast episode that is not yet in the cache is played.
 */
public enum PlayerType {
    /**
     * Played straight from its URL while it loads.
     */
    STREAM,
    /**
     * Downloaded into the cache first, then played from the file.
     */
    DOWNLOAD
}
