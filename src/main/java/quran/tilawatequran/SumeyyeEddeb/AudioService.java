package quran.tilawatequran.SumeyyeEddeb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in the background.
 * <p>
 * The screens bind to it to hand it their playlist and to read its state, and start it with the
 * actions START, PLAY, PAUSE, STOP, NEXT and PREVIOUS. It reports through local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED (every second while playing), NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR.
 * </p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The state of the player. Its names are sent as the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState {
        /** A track is being opened; it starts playing when ready. */
        Preparing,
        /** A track is playing. */
        Playing,
        /** A track is paused, or was paused while it was being opened. */
        Paused,
        /** No track is in the player. */
        Stopped
    }

    /**
     * The index of the track that a PLAY starts when it names no valid track, or when
     * {@link #setPlayFromStart} is set.
     */
    public int startIndex;
    /**
     * Which screen the playlist belongs to: 0 the audio screen, 2 the podcast screens. It is sent
     * as the PLAYER_TYPE extra of STATE_CHANGED.
     */
    public int playerType;
    /**
     * The index in the playlist of the track in the player, or -1 before the first track.
     */
    public int trackIndex = -1;

    /**
     * Called when the service is first created. It becomes the running instance that
     * {@link #onPlaylistLoaded} and {@link #onPlaylistExpanded} report to.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioService.runningInstance = this;
    }

    /**
     * Called when the service goes away: the player is released and the state becomes Stopped.
     */
    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);

        if (AudioService.runningInstance == this) {
            AudioService.runningInstance = null;
        }

        super.onDestroy();
    }

    /**
     * Returns the binder through which the screens reach this service.
     *
     * @param intent the intent used to bind.
     * @return a {@link ServiceBinder} holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    /**
     * Carries out the action of the intent: PLAY, PAUSE, STOP, NEXT or PREVIOUS. START, which the
     * screens bind with, needs nothing more than the running service.
     *
     * @param intent  the intent with the action to perform.
     * @param flags   this can be 0, {@link #START_FLAG_REDELIVERY} or {@link #START_FLAG_RETRY}.
     * @param startId a unique integer representing this request.
     * @return {@link #START_NOT_STICKY}: the service is not restarted with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            this.play(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        }
        else if (ACTION_STOP.equals(action)) {
            this.stop();
        }
        else if ((ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) && (this.playlist != null)) {
            boolean moved = ACTION_NEXT.equals(action) ? this.playlist.advance(Playlist.AdvanceMode.MANUAL) : this.playlist.previous();

            // At the ends of the list (when not repeating all tracks) the current track goes on.
            if (moved) {
                this.startTrack(this.playlist.getCurrentIndex(), 0);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Called by a playlist manager when it has read a playlist from its file, before it makes it
     * its current playlist. A PLAY that waited for this playlist is carried out now; if the
     * playlist is the one being played, the service moves to the new instance and keeps the same
     * track. The work is done on the main thread.
     *
     * @param loadedPlaylist the playlist that was read.
     */
    static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = AudioService.runningInstance;

        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    Intent pendingPlay = service.pendingPlayIntent;

                    if ((pendingPlay != null) && loadedPlaylist.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                        service.pendingPlayIntent = null;
                        service.playlist = loadedPlaylist;
                        service.play(pendingPlay);
                    }
                    else if (loadedPlaylist.isSameAs(service.playlist)) {
                        service.keepTrackIn(loadedPlaylist);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager when it has expanded a playlist, with the expanded instance. If
     * that playlist is being played, the service moves to the expanded one (on the main thread)
     * and keeps the same track.
     *
     * @param expandedPlaylist the playlist after it was expanded.
     */
    static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = AudioService.runningInstance;

        if ((service != null) && expandedPlaylist.isSameAs(service.playlist)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.keepTrackIn(expandedPlaylist);
                }
            });
        }
    }

    /**
     * Returns the playlist being played.
     *
     * @return the playlist, or null if none was set.
     */
    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * Sets the playlist that PLAY, NEXT and PREVIOUS work on. The track in the player goes on.
     *
     * @param playlist the playlist to play.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Sets whether a PLAY starts the playlist over, from the track {@link #startIndex} at its
     * beginning, whatever track and position it names.
     *
     * @param playFromStart {@code true} to start over on each PLAY.
     */
    public void setPlayFromStart(boolean playFromStart) {
        this.playFromStart = playFromStart;
    }

    /**
     * Sets whether a track starts playing as soon as it is ready; if not, it waits paused.
     *
     * @param autoPlay {@code true} (the default) to start at once.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Sets whether a track that was downloaded to the cache is played from its file rather than
     * from the network.
     *
     * @param cacheEnabled {@code true} (the default) to play downloaded copies.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Returns the action that starts playback.
     *
     * @return the PLAY action.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    /**
     * Returns the action that pauses playback.
     *
     * @return the PAUSE action.
     */
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    /**
     * Returns the action that stops playback.
     *
     * @return the STOP action.
     */
    public String getStopAction() {
        return ACTION_STOP;
    }

    /**
     * Returns the action that plays the next track.
     *
     * @return the NEXT action.
     */
    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Returns the action that plays the previous track.
     *
     * @return the PREVIOUS action.
     */
    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Returns the playback position of the track in the player.
     *
     * @return the position in milliseconds, or -1 while no track is ready.
     */
    public int getPosition() {
        return this.prepared ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Returns the length of the track in the player.
     *
     * @return the length in milliseconds, or -1 while no track is ready (a live stream has none).
     */
    public int getDuration() {
        return this.prepared ? this.mediaPlayer.getDuration() : -1;
    }

    /**
     * Moves the track in the player to the specified position. Before the track is ready, it
     * starts at that position.
     *
     * @param millis the position in milliseconds.
     */
    public void seekTo(int millis) {
        if (this.prepared) {
            this.mediaPlayer.seekTo(millis);
        }
        else {
            this.startPosition = millis;
        }
    }

    /**
     * Returns the state of the player.
     *
     * @return the playback state.
     */
    public PlaybackState getPlaybackState() {
        return this.state;
    }

    /**
     * Returns whether a track is playing.
     *
     * @return {@code true} in the Playing state, else {@code false}.
     */
    public boolean isPlaying() {
        return (this.state == PlaybackState.Playing);
    }

    /**
     * Returns whether a track is paused.
     *
     * @return {@code true} in the Paused state, else {@code false}.
     */
    public boolean isPaused() {
        return (this.state == PlaybackState.Paused);
    }

    /**
     * Returns whether no track is in the player.
     *
     * @return {@code true} in the Stopped state, else {@code false}.
     */
    public boolean isStopped() {
        return (this.state == PlaybackState.Stopped);
    }

    /**
     * Returns whether the track in the player is ready, so its position and length are known.
     *
     * @return {@code true} once the track is prepared, until it leaves the player.
     */
    public boolean isPrepared() {
        return this.prepared;
    }

    /**
     * Returns whether the track in the player comes over the network: a live stream, or a remote
     * file that is not played from the cache.
     *
     * @return {@code true} if a track is in the player and is streamed, else {@code false}.
     */
    public boolean isStreaming() {
        return this.hasTrack() && !this.localFile;
    }

    /**
     * Returns whether the track in the player is read from the device: an asset, a file or a
     * downloaded copy.
     *
     * @return {@code true} if a track is in the player and is local, else {@code false}.
     */
    public boolean isPlayingLocalFile() {
        return this.hasTrack() && this.localFile;
    }

    /**
     * Returns whether a track is in the player (preparing, playing or paused).
     *
     * @return {@code true} if a track is in the player, else {@code false}.
     */
    public boolean hasTrack() {
        return (this.mediaPlayer != null);
    }

    /**
     * Returns the track last put in the player; it stays the current item after a stop.
     *
     * @return the current track, or an empty item before the first track. Never null.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Returns the text that names the current track: its title, or its uri when it has none.
     *
     * @return the now playing text, "" before the first track.
     */
    public String getCurrentTitle() {
        return ((this.currentItem.title != null) && (this.currentItem.title.length() > 0)) ? this.currentItem.title : this.currentItem.uri;
    }

    /**
     * Returns the play order of the playlist.
     *
     * @return the play order, SEQUENTIAL without a playlist.
     */
    public Playlist.PlayOrder getPlayOrder() {
        return (this.playlist != null) ? this.playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Returns the repeat mode of the playlist.
     *
     * @return the repeat mode, OFF without a playlist.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Sets the repeat mode of the playlist, which decides what follows the end of a track.
     *
     * @param repeatMode the repeat mode.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Called when the track is ready: it moves to its start position and plays, unless a pause
     * came in the meantime or auto-play is off, in which case it waits paused.
     *
     * @param player the player of the track.
     */
    @Override
    public void onPrepared(MediaPlayer player) {
        this.prepared = true;

        if (this.startPosition > 0) {
            player.seekTo(this.startPosition);
        }

        if ((this.state == PlaybackState.Preparing) && this.autoPlay) {
            player.start();
            this.setState(PlaybackState.Playing);
        }
        else {
            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Called at the end of a track: the same track again when repeating one track, else the next
     * one in the play order, or a stop after the last track when not repeating all tracks.
     *
     * @param player the player of the track.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if ((this.playlist != null) && this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            this.startTrack(this.playlist.getCurrentIndex(), 0);
        }
        else {
            this.stop();
        }
    }

    /**
     * Called when the track cannot be played: the player stops and an ERROR is broadcast.
     *
     * @param player the player of the track.
     * @param what   the kind of error.
     * @param extra  a code giving more detail.
     * @return {@code true}: the error is handled, so no completion follows.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        this.fail();
        return true;
    }

    /**
     * Carries out a PLAY. The extras are TRACK_INDEX (the track; startIndex when missing or not
     * valid), SEEK_TO (the start position in milliseconds), PLAYER_TYPE and, on a request sent
     * later by the download of a track, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE (the title of
     * the track, found again by it if the list has changed) and PLAYLIST_LOAD_INTENT (loads the
     * playlist when its manager does not hold it; the PLAY then waits for
     * {@link #onPlaylistLoaded}). Asking for the track already in the player goes on with it.
     *
     * @param intent the PLAY intent.
     */
    private void play(Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, this.playerType);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        if ((playlistId != null) && ((this.playlist == null) || !playlistId.equals(this.playlist.id))) {
            Playlist managedPlaylist = Podcast34961_PlaylistManager.getActionPrefix().equals(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX))
                                       ? Podcast34961_PlaylistManager.getCurrentPlaylist()
                                       : Audio446030_PlaylistManager.getCurrentPlaylist();

            if ((managedPlaylist == null) || !playlistId.equals(managedPlaylist.id)) {
                this.pendingPlayIntent = intent;

                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                }
                catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
                return;
            }
            this.playlist = managedPlaylist;
        }

        if (this.playlist == null) {
            return;
        }

        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);

        if ((title != null) && this.playlist.isValidIndex(index) && !title.equals(this.playlist.getItem(index).title)) {
            for (int i = 0; i < this.playlist.size(); i++) {
                if (title.equals(this.playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }

        if (this.playFromStart || !this.playlist.isValidIndex(index)) {
            index = this.startIndex;
        }

        int position = this.playFromStart ? 0 : intent.getIntExtra(EXTRA_SEEK_TO, -1);

        if (this.hasTrack() && !this.playFromStart && (index == this.trackIndex) && this.currentItem.isSameAs(this.playlist.getItem(index))) {
            this.playlist.setCurrentIndex(index);

            if (position >= 0) {
                this.seekTo(position);
            }

            if (this.state == PlaybackState.Paused) {
                if (this.prepared) {
                    this.mediaPlayer.start();
                    this.setState(PlaybackState.Playing);
                }
                else {
                    this.setState(PlaybackState.Preparing);
                }
            }
        }
        else {
            // In shuffle order a picked track starts a new order, so every other track follows it once.
            if (this.playlist.playOrder == Playlist.PlayOrder.SHUFFLE) {
                this.playlist.setCurrentIndex(index);
                this.playlist.shuffle();
            }
            this.startTrack(index, Math.max(position, 0));
        }
    }

    /**
     * Puts a track in the player and starts preparing it. An asset is opened from the playlist
     * folder, a downloaded copy is used when the cache is enabled, any other track is read from
     * its uri.
     *
     * @param index    the index of the track in the playlist.
     * @param position the start position in milliseconds.
     */
    private void startTrack(int index, int position) {
        this.releasePlayer();
        AudioItem item = this.playlist.getItem(index);

        if (item == null) {
            this.stop();
            return;
        }

        AudioCacheMap cache = this.cacheEnabled ? AudioCacheService.getCacheMap(CACHE_FILENAME) : null;

        // The track left behind stops, as the cache status of the one started follows the player.
        if ((cache != null) && (this.state != PlaybackState.Preparing) && this.currentItem.isCacheable() && !TextUtils.isEmpty(this.currentItem.uri) && !this.currentItem.uri.equals(item.uri)) {
            cache.setStatus(this.currentItem.uri, CacheItem.Status.STOPPED);
        }

        this.playlist.setCurrentIndex(index);
        this.trackIndex = index;
        this.currentItem = item;
        this.startPosition = position;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        this.setState(PlaybackState.Preparing);
        this.broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, this.getCurrentTitle()));

        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor descriptor = this.getAssets().openFd(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);

                this.mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
                this.localFile = true;
            }
            else {
                boolean cached = (cache != null) && cache.isDownloaded(item.uri);

                this.mediaPlayer.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
                this.localFile = cached || item.isLocalFile();
            }
            this.mediaPlayer.prepareAsync();
        }
        catch (IOException e) {
            e.printStackTrace();
            this.fail();
        }
    }

    /**
     * Pauses the track. A track still being prepared waits paused once it is ready.
     */
    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.mediaPlayer.pause();
            this.setState(PlaybackState.Paused);
        }
        else if (this.state == PlaybackState.Preparing) {
            this.setState(PlaybackState.Paused);
        }
    }

    /**
     * Takes the track out of the player and stops the service once no screen is bound to it. The
     * playlist and the current item are kept.
     */
    private void stop() {
        this.releasePlayer();
        this.setState(PlaybackState.Stopped);
        this.stopSelf();
    }

    /**
     * Stops after a track could not be opened or played, and broadcasts ERROR with a message
     * naming the track. The stop is sent first, so a screen that clears the title on stop still
     * shows the message.
     */
    private void fail() {
        this.stop();
        this.broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, this.getString(R.string.error_unable_to_play, this.getCurrentTitle())));
    }

    /**
     * Releases the player, if any.
     */
    private void releasePlayer() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        this.prepared = false;
    }

    /**
     * Moves the service to another instance of its playlist, on the track it is on, found by its
     * uri. If the track is not in the new instance, the service stays on the old one.
     *
     * @param newPlaylist the new instance of the playlist.
     */
    private void keepTrackIn(Playlist newPlaylist) {
        int index = newPlaylist.indexOf(this.currentItem.uri);

        if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
            newPlaylist.state = this.state;
            this.trackIndex = index;
            this.playlist = newPlaylist;
        }
    }

    /**
     * Sets the playback state, copies it to the playlist and broadcasts STATE_CHANGED with the
     * STATE, PLAYER_TYPE and CURRENT_ITEM extras. POSITION_CHANGED is broadcast every second while
     * the state is Playing. When the cache is enabled, the cache entry of a cacheable track follows
     * the player (STREAMING or PLAYING, PAUSED, STOPPED), as the screens' status lines read it.
     *
     * @param state the new state.
     */
    private void setState(PlaybackState state) {
        this.state = state;

        if (this.playlist != null) {
            this.playlist.state = state;
        }

        AudioCacheMap cache = this.cacheEnabled ? AudioCacheService.getCacheMap(CACHE_FILENAME) : null;

        if ((cache != null) && (state != PlaybackState.Preparing) && this.currentItem.isCacheable() && !TextUtils.isEmpty(this.currentItem.uri)) {
            cache.setStatus(this.currentItem.uri, (state == PlaybackState.Playing) ? (this.localFile ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING)
                                                  : (state == PlaybackState.Paused) ? CacheItem.Status.PAUSED : CacheItem.Status.STOPPED);
        }

        this.handler.removeCallbacks(this.positionUpdater);

        if (state == PlaybackState.Playing) {
            this.handler.post(this.positionUpdater);
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, this.currentItem);
        this.broadcast(intent);
    }

    /**
     * Sends a local broadcast in the default category.
     *
     * @param intent the broadcast to send.
     */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts POSITION_CHANGED (SEEK_POSITION in milliseconds, FILE the uri of the track) and
     * posts itself again a second later. setState removes it when playback leaves Playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, AudioService.this.getPosition());
            intent.putExtra(EXTRA_FILE, AudioService.this.currentItem.uri);
            AudioService.this.broadcast(intent);
            AudioService.this.handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };

    private static final String ACTION_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.audio.action.";
    public static final String ACTION_PLAY =
            ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE =
            ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP =
            ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT =
            ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS =
            ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.extra.";
    public static final String EXTRA_TRACK_INDEX =
            EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE =
            EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_SEEK_TO =
            EXTRA_PREFIX + "SEEK_TO";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE =
            EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT =
            EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE =
            EXTRA_PREFIX + "STATE";
    public static final String EXTRA_CURRENT_ITEM =
            EXTRA_PREFIX + "CURRENT_ITEM";
    public static final String EXTRA_SEEK_POSITION =
            EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_FILE =
            EXTRA_PREFIX + "FILE";
    public static final String EXTRA_NOW_PLAYING_TEXT =
            EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE =
            EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.broadcast.";
    public static final String BROADCAST_STATE_CHANGED =
            BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED =
            BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED =
            BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * The cache file whose downloaded copies are played.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * The time between two POSITION_CHANGED broadcasts, in milliseconds.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;
    /**
     * The service that is running, or null. Set on the main thread, read by the playlist managers'
     * worker threads.
     */
    private static volatile AudioService runningInstance;
    /**
     * The handler of the main thread: position broadcasts and the managers' reports run on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The player of the current track, or null when no track is in it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Whether the track in the player is ready.
     */
    private boolean prepared;
    /**
     * Whether the track in the player is read from the device rather than the network.
     */
    private boolean localFile;
    /**
     * The position in milliseconds at which the track in the player starts once it is ready.
     */
    private int startPosition;
    /**
     * The state of the player.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * The playlist being played, or null.
     */
    private Playlist playlist;
    /**
     * The track last put in the player.
     */
    private AudioItem currentItem = AudioItem.empty();
    /**
     * A PLAY that waits for its playlist to be loaded, or null.
     */
    private Intent pendingPlayIntent;
    /**
     * Whether a PLAY starts the playlist over from the track {@link #startIndex}.
     */
    private boolean playFromStart;
    /**
     * Whether a track starts playing as soon as it is ready.
     */
    private boolean autoPlay = true;
    /**
     * Whether downloaded copies in the cache are played instead of the network.
     */
    private boolean cacheEnabled = true;
}
