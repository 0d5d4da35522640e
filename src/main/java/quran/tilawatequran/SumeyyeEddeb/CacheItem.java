package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;

import java.io.Serializable;

/**
 * One entry of an {@link AudioCacheMap}: what is known about the downloaded copy of one URL.
 */
public class CacheItem implements Serializable {
    /**
     * Where the download or playback of the URL stands.
     */
    public Status status = Status.NONE;

    /**
     * Whether the file at {@link #path} is a complete download that is kept.
     */
    public boolean downloaded;

    /**
     * The absolute path of the downloaded copy, or "" when none was assigned.
     */
    public String path = "";

    /**
     * The saved playback position in milliseconds, or -1 when none is known.
     */
    public int progress = -1;

    /**
     * Returns a new item that stands for a URL without an entry.
     *
     * @return an item with status NONE, no path and no saved position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The states of a cache entry. The names are sent as text in broadcasts, so they must not
     * change.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * Returns the text shown to the user for this state.
         *
         * @param context the context to read the resources from.
         * @return the label, taken from the array cache_status_labels at this state's position.
         */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_status_labels)[this.ordinal()];
        }
    }

    private static final long serialVersionUID = 1L;
}
