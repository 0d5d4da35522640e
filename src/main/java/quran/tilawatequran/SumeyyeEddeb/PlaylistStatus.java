package quran.tilawatequran.SumeyyeEddeb;

/**
 * The status of a playlist manager and of the playlist it manages. The name is stored in the
 * manager's preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has happened yet. */
    UNKNOWN,
    /** The playlist is being read from its file. */
    LOADING,
    /** The playlist was read and is new enough. */
    FRESH,
    /** The playlist file is older than the allowed age. */
    STALE,
    /** There is no playlist file. */
    NOT_FOUND,
    /** The playlist file could not be read. */
    ERROR_LOADING,
    /** Loading was cancelled. */
    CANCELLED_LOADING,
    /** The playlist is being built from its resources, feeds included. */
    EXPANDING,
    /** The playlist was built from its resources. */
    EXPANDED,
    /** The playlist could not be built. */
    ERROR_EXPANDING,
    /** Building was cancelled. */
    CANCELLED_EXPANDING,
    /** The playlist is being written to its file. */
    SAVING,
    /** The playlist was written to its file. */
    SAVED,
    /** The playlist could not be written. */
    ERROR_SAVING
}
