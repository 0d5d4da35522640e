package quran.tilawatequran.SumeyyeEddeb;

/**
 * What a screen may ask of the download cache about one URL.
 */
public interface AudioCacheContract {
    /**
     * Returns the saved playback position of a URL.
     *
     * @param url the URL of the track.
     * @return the position in milliseconds, or -1 when none is known.
     */
    int getProgress(String url);

    /**
     * Returns the cache state of a URL.
     *
     * @param url the URL of the track.
     * @return the state, NONE when the URL has no entry.
     */
    CacheItem.Status getStatus(String url);

    /**
     * Told of every change of an entry's state.
     */
    interface StatusListener {
        /**
         * Called after the state of an entry has changed.
         *
         * @param url    the URL of the entry.
         * @param status its new state.
         */
        void onStatusChanged(String url, CacheItem.Status status);
    }
}
