package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the serialization and deserialization of playlists to files.
 * <p>
 * This is a Service supporting the actions: LOAD, SAVE, EXPAND and CANCEL
 * </p>
 */
public class Podcast34961_PlaylistManager extends IntentService {
    /**
     * The status of this Class and consequently of the playlist that it is
     * managing such as if it is loading/loaded, saving/saved, expanded, etc.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Whether this service is alive in this process. A LOADING, EXPANDING or SAVING status that a
     * process left behind when it died is no longer in progress.
     */
    private static volatile boolean running;

    /**
     * Called when the service is first started up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        Podcast34961_PlaylistManager.running = true;
    }

    /**
     * Called when the service is quitting.
     */
    @Override
    public void onDestroy() {
        // Cancel any in-progress I/O.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        }

        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }

        Podcast34961_PlaylistManager.running = false;

        // Called last so the store and expander are marked cancelled before the superclass stops
        // the worker thread.
        super.onDestroy();
    }

    /**
     * Called when the service is started, sent by {@link #startService}.
     *
     * @param intent  the Intent specifying the action to perform.
     * @param flags   this can be 0, or {@link #START_FLAG_REDELIVERY} and
     *                {@link #START_FLAG_RETRY}.
     * @param startId a unique integer representing this specific request to
     *                perform the specified action.
     * @return how this process should continue, and how a call
     * {@link #startService} should be handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here rather than in onHandleIntent because onHandleIntent runs queued
        // intents one at a time on the worker thread. Work already running would otherwise finish
        // before a CANCEL intent was reached. The volatile fields let the worker thread see these
        // writes.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }

            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it when it
        // reaches it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when the service is started, sent by {@link #startService}.
     *
     * @param intent  the Intent specifying the action to perform.  This may be null if the
     *                service is being restarted after its process has gone away, and it had previously
     *                returned anything except {@link #START_STICKY_COMPATIBILITY}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();

            /*
             * Load a playlist from a file if it's new enough.
             */
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is one day.
                // createLoadIntent always passes 0, which means no age limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((null == filename) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Load the playlist.
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);

                // This is checked after loading because cancellation can arrive on another thread
                // while load() runs. A cancelled load never replaces the current playlist, even if
                // a playlist was read.
                if (this.cancelled || ((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
                        ((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // Broadcast the newly loaded playlist.
                if (loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
                else {
                    if (null != loadedPlaylist) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before broadcasting, so receivers
                        // calling getCurrentPlaylist get the new one.
                        Podcast34961_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            }
            /*
             * Expand the current playlist from the specified resources.
             */
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = Podcast34961_PlaylistManager.getCurrentPlaylist();

                if (null == currentPlaylist) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = currentPlaylist.id;

                Playlist expandedPlaylist = null;
                // All four resource IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename still passes this
                // check, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, Podcast34961_PlaylistManager.PLAYLIST_SAVE_AFTER_EXPANDING_DEFAULT_VALUE));

                // Only the flag set in onStartCommand is checked here. The builder for this
                // request does not exist yet.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (null != currentPlaylist) {
                    Resources res = this.getResources();

                    if (null != res) {
                        // The builder receives only the id and title. The other fields are copied
                        // below so the expanded playlist keeps the original metadata.
                        this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                        if (null != this.playlistExpander) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);

                            this.playlistExpander.description = currentPlaylist.description;
                            this.playlistExpander.streaming = currentPlaylist.streaming;
                            this.playlistExpander.albumArtUri = currentPlaylist.albumArtUri;
                            this.playlistExpander.artist = currentPlaylist.artist;
                            // The episode screen finds its playlist by the class name.
                            this.playlistExpander.className = currentPlaylist.className;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if ((null != this.playlistExpander) && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else if (null != expandedPlaylist) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast that the playlist has been modified (e.g. expanded).
                    if (null != expandedPlaylist) {
                        Podcast34961_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Save the expanded version of this playlist.
                    if (saveAfterExpanding) {
                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            /*
             * Write this playlist to the specified file.
             */
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Podcast34961_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    /**
     * Writes this playlist to a file of the specified name.
     *
     * @param playlist the playlist to save.
     * @param filename the name of the file to save this playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        // The single-pass loop lets each precondition break out to the shared status-and-broadcast
        // code below. A null playlist or an empty filename ends as ERROR_SAVING with an error
        // broadcast.
        do {
            if ((null == playlist) || (null == filename) || "".equals(filename)) {
                break;
            }

            // Set again because the expand path reaches this method without having set SAVING
            // itself.
            this.setStatus(PlaylistStatus.SAVING);
            // Kept in a field so onStartCommand and onDestroy can reach the store while save()
            // runs.
            this.playlistStore = new Playlist.PlaylistStore(playlist);

            if (null == this.playlistStore) {
                return;
            }

            try {
                this.playlistStore.save(this, filename);
                success = true;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } while (false);

        if (success) {
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Broadcasts that this playlist has been saved to disk.
     *
     * @param filename the name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the last error encountered by this manager.
     *
     * @param filename   the name of the file the playlist was loaded from/saved to.
     * @param playlistId the unique identifier of the playlist.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included. Filename and playlist id are added only when
        // non-null, so receivers must handle either one being absent.
        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the saved playlist from an external file.
     *
     * @param filename    the name of the file to load from.
     * @param maxAgeMilli the maximum number of milliseconds the playlist
     *                    can be old to be used, or 0 or less for no limit.
     * @return the {@link Playlist} that was loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist loadedPlaylist = null;
        // Kept in a field before load() so a cancel from another thread can reach it.
        this.playlistStore = new Playlist.PlaylistStore();

        if (null != this.playlistStore) {
            try {
                // The time is sampled before loading, so the age is measured against the moment
                // the load began.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistStore.load(this, filename);

                // A cancelled load leaves the status unchanged from its value on entry; a failed
                // one sets ERROR_LOADING. Both return null.
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long ageMillis = currentTimeMillis - this.playlistStore.timestamp;

                    // A maxAgeMilli of 0 or less accepts any timestamp. Otherwise the age must be
                    // between 0 and the limit. A timestamp later than now gives a negative age and
                    // counts as STALE. Example: a file 3600000 ms old with a limit of 86400000 is
                    // FRESH.
                    if ((maxAgeMilli <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMilli))) {
                        loadedPlaylist = this.playlistStore.readPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (this.playlistStore.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Sets and saves the status of this Class and consequently of the playlist
     * that it is managing.
     *
     * @param status the status to set this Class to.
     */
    private void setStatus(PlaylistStatus status) {
        // Every status change is persisted so other components can read it through readStatus
        // without binding to this service.
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    /**
     * Store the specified status to persistent storage.
     *
     * @param statusKey   the status key to use.
     * @param statusValue the value of the status to store.
     */
    private void saveStatus(String statusKey, PlaylistStatus statusValue) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusKey, statusValue.name());
                // commit() writes synchronously, so the stored status is up to date before any
                // broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Creates an intent to trigger this service to load this playlist from a file.
     *
     * @param context  this application's context.
     * @param filename the name of the file which holds the playlist.
     * @return the newly constructed intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component routes the intent to this service. The action selects the branch
        // in onHandleIntent.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Podcast34961_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, so a saved playlist of any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the status of this manager.
     *
     * @param context this application's context.
     * @return the status of this manager or {@link PlaylistStatus#UNKNOWN} if it could not be read
     * or is one in progress while the service is not running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            // Returns UNKNOWN when nothing has been stored yet. valueOf throws
            // IllegalArgumentException if the stored name matches no PlaylistStatus constant.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
            if (!Podcast34961_PlaylistManager.running && ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) || (status == PlaylistStatus.SAVING))) {
                status = PlaylistStatus.UNKNOWN;
            }

        }

        return status;
    }

    /**
     * Returns whether the playlist was recently loaded or is in the process of
     * being loaded or expanded from its persistent storage.
     *
     * @param context this application's context.
     * @return {@code true} if this playlist's status is set to {@link PlaylistStatus#LOADING}
     * or {@link PlaylistStatus#EXPANDING}, else {@code false}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // This reads the last persisted status, not the field of a running instance. A status in
        // progress counts only while the service is running.
        PlaylistStatus status = Podcast34961_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the playlist was expanded recently or is in the process
     * of being expanded.
     *
     * @param context this application's context.
     * @return {@code true} if this playlist's status is set to {@link PlaylistStatus#EXPANDING},
     * else {@code false}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (Podcast34961_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist was expanded recently or is in the process
     * of being saved to its persistent storage.
     *
     * @param context this application's context.
     * @return {@code true} if this playlist's status is set to {@link PlaylistStatus#EXPANDING}
     * or {@link PlaylistStatus#SAVING}, else {@code false}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Podcast34961_PlaylistManager.readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Set the current playlist of this Class to the specified object instance.
     *
     * @param playlist the playlist be loaded, saved, expanded, etc.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist is shared by all instances and outlives a stopped service within
        // the same process.
        Podcast34961_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the current playlist loaded by this PlaylistManager.
     *
     * @return the current playlist loaded by this PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return Podcast34961_PlaylistManager.currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Podcast34961_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast34961_PlaylistManager");
    }

    private static final String ACTION_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.";
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * The extra keys use a different prefix from the actions. Senders and receivers must use these
     * constants rather than building the strings themselves.
     */
    private static final String EXTRA_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final boolean PLAYLIST_SAVE_AFTER_EXPANDING_DEFAULT_VALUE = false;
    public static final String ACTION_BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_ERROR =
            ACTION_BROADCAST_PREFIX + "ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PREFS_NAME =
            "quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager";
    /**
     * The local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The current playlist this PlaylistManager is managing.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because these fields are written on the worker thread and read from onStartCommand
     * and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
}
