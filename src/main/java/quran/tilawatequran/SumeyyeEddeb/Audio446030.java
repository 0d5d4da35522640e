/*
 * Shows a list of audio tracks and controls playback through a bound AudioService, which it drives
 * mostly by sending intents with play, pause, stop, next and previous actions. The playlist comes
 * from one of two places. When the track resource arrays need no expansion, onCreate builds it
 * directly. Otherwise the playlist manager service loads, expands or saves it and answers with
 * local broadcasts that PlaylistManagerReceiver applies. onStart binds the audio service and
 * registers three local receivers, and onStop unbinds and unregisters them. The connection
 * callback and updatePlaylistInService reconcile the activity's playlist with the one the service
 * holds, while AudioServiceReceiver mirrors state and position broadcasts into the seek bar, title
 * and buttons. Per-track context menu actions set ringtones through a write-settings and storage
 * permission chain, share text, fetch track info in background tasks, and manage cached downloads.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport and indicator buttons, and as the row click and
 * row context-menu listener for TrackListAdapter, so all user input on the screen arrives through
 * onClick, onEpisodeClick and onEpisodeContextMenu.
 */
public class Audio446030 extends AndromoActivity
    implements View.OnClickListener, TrackListAdapter.EpisodeClickListener, TrackListAdapter.ContextMenuListener {

    private static boolean sInitialized = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * A value of -1 means not yet resolved; onCreate fills it from ThemeUtils.getThemeId, and the
     * share actions pass it to ThemeUtils.getAppName for the fallback text.
     */
    int themeId = -1;

    /**
     * Holds the text last written by setTrackTitle, even when the title view was missing. It is
     * saved across recreation and compared with the no_track string to decide whether a fresh
     * title from the service may replace it.
     */
    private String statusText;
    /**
     * Flipped on every BlinkTask tick. Because it starts false, the first tick hides the
     * current-time text and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * When true and both the playlist and the service exist, track 0 is started once and the flag
     * is cleared. onCreate resets it to false.
     */
    private boolean startFromBeginning;
    /**
     * Set to true when the activity hands over non-configuration state during a configuration
     * change, and reset to false in onPause.
     */
    private boolean configChanging;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must
     * expand. It selects the load path in onCreate and onRestart, and it decides whether onStop
     * saves the playlist file.
     */
    private boolean playlistExpandable;

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value means the receiver
     * is not registered, which keeps onStart from registering it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;

    /**
     * Inflated each time onCreateDialog builds the track info dialog. It stays null after
     * recreation until the dialog is built again, which is why onPrepareDialog and
     * onSaveInstanceState check it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. fillTrackInfo sets them, they are saved and restored
     * across recreation, and an empty or null text hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * can restart the fetch, and it is cleared once the info is shown or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    InfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no info, so opening the info dialog again
     * for it skips the network query. It is volatile so a write made on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is showing or about to be shown. The dialog's OK and cancel
     * handlers clear it, and it is saved so recreation can restore the dialog.
     */
    boolean trackInfoShowing;

    /**
     * The two mode keys live in the named audio preferences file. The other three keys live in
     * this activity's own preferences obtained through getPreferences.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Saved instance values
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * The stored strings differ from the constant names; what matters is that onSaveInstanceState
     * and onCreate use the same constants.
     */
    private static final String EXPANSION_NEEDED_KEY = "NeedRefreshAction";
    private static final String EXPANSION_IN_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Together with pendingTrackIndex, this carries a ringtone request across permission dialogs
     * and the settings screen. Values 1, 2 and 3 mean ringtone, notification sound and alarm
     * sound, and -1 means nothing is pending. Every path that ends the request resets both fields
     * to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * File name the playlist manager uses for load, save and expand requests from this activity.
     */
    private static final String PLAYLIST_FILENAME = "Audio446030_playlist.json";

    /**
     * The cache service is pointed at this file when it connects, and the entries from
     * PREV_CACHE_FILENAME are merged in and that file is deleted.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    static final String PREV_CACHE_FILENAME = "Audio446030_cache.dat";

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Receivers registered through this manager only receive broadcasts sent inside the same
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created once and reused, so a rapid second message replaces the text of the visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by findViewById. seekBar and trackTitleView are nulled in onStop so the
     * next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Replaced by applyThemeColors. The primary color tints active controls and indicators, and
     * the secondary color tints indicators in their off state.
     */
    private int colorPrimary = -536870913;
    private int colorSecondary = -536870913;

    /**
     * The activity's own playlist. When the service already holds the same list, the connection
     * callback swaps in the service's instance so both work on one object.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and nulled in onDestroy. Most commands check it first and do
     * nothing while it is null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart and playTrackAt do not bind twice while a connection is
     * pending; it is cleared on unbind in onStop.
     */
    private boolean serviceBindRequested = false;
    private boolean allowRingtone = true;            // for calls only (not for SMS or notifications)
    private boolean allowNotificationSound = true;   // for texts, new mail, and other notifications
    private boolean allowAlarmSound = true;          // for alarms
    /**
     * Gates the share entry in the row context menu and its handler.
     */
    private boolean allowShare = true;
    /**
     * When true, the share action is pinned to the toolbar; otherwise it is removed from the
     * options menu.
     */
    private boolean shareInMenu = true;
    /**
     * Track index from the "AutoPlayTrack" extra, or -1. Whichever runs first with a playlist and
     * a connected service, the connection callback or refreshPlaylistView, consumes it and resets
     * it to -1.
     */
    private int pendingAutoPlayIndex = -1;

    /**
     * refreshInProgress records that an expansion started before the refresh menu item existed, so
     * the spinner is started once the menu is built. refreshNeeded decides whether the refresh
     * action appears at all.
     */
    private boolean refreshInProgress;
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Display rotation recorded in onCreate, or -1 when no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Filled by cacheConnection. When it is null, download and delete requests go to
     * AudioCacheService as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects unexpectedly.
     */
    private AudioCacheContract cacheCallback;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread, where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Runs on connect: it refreshes the UI, reconciles playlists, then consumes any pending
     * auto-play request, and finally repaints the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; get() can return null, and the checks
            // that follow guard against that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Drawn before the playlists are reconciled, so the controls first show whatever the
            // service is doing right now.
            refreshPlaybackUi();

            // blink now playing text if paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that isSameAs ours, the service's instance
            // is adopted and handed to the adapter. If the service's playlist is null or empty,
            // ours is pushed to it. If it holds a different non-empty list, both lists are left as
            // they are and the service keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayFromStart(false);

                        TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (trackListAdapter != null) {
                            trackListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayFromStart(false);
                }

                // A pending auto-play index wins over startFromBeginning. Both are cleared here,
                // so a later reconnect does not start the track again.
                if (pendingAutoPlayIndex >= 0) {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    startFromBeginning = false;
                }
                else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            // Both indicators show the saved modes, which getShuffleMode and getRepeatMode prefer
            // over the playlist's own values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // this code does not run if stopService is called, only if we go away unexpectedly
            serviceBound = false;
        }
    };

    /**
     * Each connect points the cache service at CACHE_FILENAME and then has it merge and delete
     * PREV_CACHE_FILENAME.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.mergeAndDelete(PREV_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // this code does not run if stopService is called, only if we go away unexpectedly
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips the
     * flag. stopBlinking stops the task and forces the text visible again, so the text is never
     * left hidden.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position once and reposts itself every 1000 ms while the service reports playing.
     * The chain stops on the first tick after playback stops, and it never starts while the
     * service is null or the seek bar is missing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    // A position of -1 is handed to the seek bar as is, and the text falls back to
                    // "0:00".
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the "listening to" text. For example, title T, artist A, album B and year Y gives "T
     * (A, B, Y)", album and year alone give "T (B, Y)", and the title alone gives "T". A visible
     * URI is appended after a space. Without a title only the URI is used, whether or not it is
     * marked visible. A null item, or one with neither, gives an empty text, so the callers fall
     * back to the app name.
     */
    private String buildTrackDescription(AudioItem item) {
        String trackDescription = "";

        if (item != null) {
            String trackTitle = item.title;
            boolean haveTitle = trackTitle != null && trackTitle.length() > 0;

            if (haveTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parts inside the parentheses are joined with ", " and only present parts are
                // included. For example, artist A with year Y but no album gives "T (A, Y)".
                if (haveArtist || haveAlbum || haveYear) {
                    trackDescription = trackTitle + " (";

                    if (haveArtist) {
                        trackDescription = trackDescription + artist;

                        if (haveAlbum) {
                            trackDescription = trackDescription + ", " + album;
                        }
                        if (haveYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        trackDescription = trackDescription + album;

                        if (haveYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    }
                    else {  // haveYear
                        trackDescription = trackDescription + year;
                    }
                    trackDescription = trackDescription + ")";
                }
                else {
                    trackDescription = trackTitle;
                }

                // Append URI
                if (item.isUriVisible()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + item.uri;
                }
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    trackDescription = item.uri;
                }
            }
        }
        // Only a non-empty text is wrapped in the listening_to format, so an empty result stays
        // empty.
        return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false, since the
     * ringtone flow needs writable storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records the requester and track first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads them back. When the system asks for a rationale, a
     * confirm dialog runs before the request; otherwise the request goes out at once. When the
     * permission is already granted, the matching ringtone type is set right away: 1 ringtone, 2
     * notification, 3 alarm, and any other id does nothing.
     */
    private void requestStoragePermissionFor(int permissionRequesterId, int trackIndex) {
        permissionRequestCode = permissionRequesterId;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE: {
                                                  // Uses the stored field rather than the parameter,
                                                  // since the dialog answers after this method has
                                                  // returned.
                                                  ActivityCompat.requestPermissions(Audio446030.this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    permissionRequestCode);
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default: {
                                                  permissionRequestCode = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                // Returns without clearing the pending fields, so the later permission result can
                // still find the track index.
                return;
            }
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              permissionRequesterId);
            return;
        }
        switch (permissionRequesterId) {
            case 1: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands the load to the playlist manager service with the given maximum age. onCreate passes
     * DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.action.LOAD", null, this,
                                   Audio446030_PlaylistManager.class);

        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant. Dismissing with
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Compares against StreamInfo.empty() by identity, so only that shared instance counts as no
     * info. For a live stream with info, the song title goes below the item title after a blank
     * line, and the status text lists online or offline, listeners, peak, maximum and bitrate, one
     * per line. A nonzero status counts as online. Artist, album and year are set to "" so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;

        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // When a song title is present, it goes below the title with a blank line between
            // them.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            shoutcast = getString(info.status != 0
                                  ? R.string.metadata_status_online
                                  : R.string.metadata_status_offline);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcast += newline;
            shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item immediately, so a state save after this point does not
     * restart the fetch. The dialog work is posted to the handler because the metadata callbacks
     * may not run on the UI thread. The progress dialog is removed first, the fields are filled,
     * the scroll position is reset to the top, and then the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon and tints it with the secondary color; SHUFFLE keeps
     * the current drawable and tints it with the primary color. Does nothing when the layout has
     * no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            int filterColor;

            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = colorSecondary;
                    break;
                }
                case SHUFFLE: {
                    filterColor = colorPrimary;
                    break;
                }
                default: {
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIndicatorButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to both the activity's playlist and the service's. Switching to shuffle
     * reshuffles the activity's list, and the service's list then takes a copy of that order, so
     * both play the same sequence. The new mode is committed to the audio preferences, and a toast
     * appears only for a non-empty message; the options menu passes null.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String message) {

        if (playlist != null) {
            playlist.playOrder = mode;

            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
           servicePlaylist.playOrder = mode;

           if (mode == Playlist.PlayOrder.SHUFFLE) {
               boolean copiedPreviousShuffle = false;

               if (playlist != null) {
                   Playlist previousPlaylist = this.playlist;

                   if (previousPlaylist != null && previousPlaylist.shuffled != null) {
                       // The order is copied only when the lengths agree or the service list has
                       // no items. For example, 10 shuffled entries against 10 service items are
                       // copied, while 10 against 12 leave the service to reshuffle its own list.
                       if (servicePlaylist.items == null  ||
                           servicePlaylist.items.size() == 0  ||
                           previousPlaylist.shuffled.size() == servicePlaylist.items.size() ) {
                           servicePlaylist.shuffled = new ArrayList<>(previousPlaylist.shuffled);
                           copiedPreviousShuffle = true;
                       }
                   }
               }
               if (!copiedPreviousShuffle) {
                   servicePlaylist.shuffle();
               }
           }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both ending with the primary color from the tint at the
     * bottom.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null) {
            int filterColor;

            switch (mode) {
                case OFF: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = colorSecondary;
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = colorPrimary;
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    filterColor = colorPrimary;
                    break;
                }
                default: {
                    repeatIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatIndicatorButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service's repeat mode changes only while it plays this playlist, so another screen's
     * playlist keeps its mode. The activity's playlist and the saved preference change in every
     * case.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (isPlayingThisPlaylist()) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The pause button shows only while audio plays and the service's list is this playlist;
     * otherwise the play button shows. The two share one spot, since the hidden one is GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null URI that differs from the one last recorded as having no stream info.
     * For example, after "u1" is recorded, "u1" gives false and "u2" gives true.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Counts a file as present only while the cache service is connected, the path is non-empty,
     * and the file exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * On API 23 and later, changing system sounds needs a grant from a system settings screen. OK
     * opens that screen for this package and the flow resumes in onActivityResult; cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsFor(int writeSettingsRequesterId, int trackIndex) {
        permissionRequestCode = writeSettingsRequesterId;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_POSITIVE: {
                                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:quran.tilawatequran.SumeyyeEddeb"));
                                          Audio446030.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                          break;
                                      }
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      default: {
                                          permissionRequestCode = -1;
                                          pendingTrackIndex = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  permissionRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }

    /**
     * Ignores null or empty messages, so callers can pass optional text directly.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pushes a freshly loaded playlist to the service. If the service's list does not match the
     * activity's playlist but isSameAs the new one, the current track is carried over: the
     * service's own index is kept while it still points at the playing item; otherwise the playing
     * item is looked up in the new list, first as an item and then by URI. An index that is not
     * valid leaves the new list's index alone.
     */
    private void updatePlaylistInService(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(currentPlaylist)) {
                        // A service busy with a different playlist keeps it; the new list is not
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // Service should know which track is currently playing, but just to verify...
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem theItemPlayingNow = audioService.getCurrentItem();

                        if (theItemPlayingNow != null) {
                            index = currentPlaylist.indexOf(theItemPlayingNow);

                            // Not found by item, try by URI
                            if (index == -1) {
                                index = currentPlaylist.indexOf(theItemPlayingNow.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(index)) {
                        currentPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new list before it replaces the
                // service's playlist.
                currentPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returning from the write-settings screen continues to the storage permission step with the
     * stored requester and track only if the grant was given; a refusal drops the request. The
     * base class always sees the result as well.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionFor(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks, in order: writable external storage, a playlist, a valid index, a track that is not
     * a live stream, and telephony when the type is a ringtone. Each failure shows its own toast.
     * On success, SetRingtoneService gets the item, the playlist folder and the type, and it
     * reports back through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {

        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                                      ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {

                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else {  // WiFi device, can't set ringtone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means none was supplied, so the text color of the toolbar theme is used. When
     * the theme lacks that attribute, the previous colorPrimary stays. The secondary color starts
     * equal to the primary color and is replaced with a theme-derived shade when a toolbar theme
     * exists. Transport buttons, title and times get the primary color, and the two indicators get
     * the secondary color until their update methods retint them by mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                colorPrimary = primaryColor;
            }
        }
        else {
            colorPrimary = primaryColor;
        }

        colorSecondary = colorPrimary;
        int toolbarTheme = ThemeUtils.resolveResourceAttribute(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            colorSecondary = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), colorPrimary);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);

        if (trackTitleText != null) {
            trackTitleText.setTextColor(colorPrimary);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(colorPrimary);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(colorPrimary);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index first, then reads the item through the adapter. Nothing
     * plays unless both the item and the service exist, though the index has already moved. The
     * play intent goes through startService, so the service keeps running after the activity
     * unbinds.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter listAdapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayFromStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", index);
            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // Binding when not yet bound lets the connection callback refresh the UI; when already
            // bound, the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and later
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Sets the manager's current playlist to an empty descriptor carrying the id, the saved modes
     * and this class name. The expand intent then names the four track resource arrays and asks
     * for a save afterwards. The descriptor is set before startService because the service handles
     * the intent later. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.action.EXPAND",
                                         null, getApplicationContext(), Audio446030_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same id as the playlist onCreate builds from resources.
        builder.id = "Audio446030/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = this.getClass().getName();

        Audio446030_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Audio446030_track_files);
        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Audio446030_track_titles);
        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Audio446030_track_descriptions);
        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Audio446030_track_types);
        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * The adapter is created once and only has its playlist swapped after that, then the saved
     * scroll position is restored. Auto-play starts only when the service is stopped, or paused on
     * another list, so a running or paused session of this list is not interrupted. For example,
     * pendingAutoPlayIndex 4 with the service stopped plays track 4, and either way the index is
     * cleared. Without a playlist or a service the pending index is kept for the connection
     * callback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        }
        else {
            TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();

            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayIndex >= 0) {
                boolean serviceIsSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList)) {
                    playTrackAt(pendingAutoPlayIndex);
                }
                pendingAutoPlayIndex = -1;
            }
            else {
                if (!startFromBeginning) {
                    return;
                }
                boolean serviceIsSameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsSameList)) {
                    playTrackAt(0);
                }
            }
            startFromBeginning = false;
        }
    }

    /**
     * A named file, so the modes are shared with anything else that opens the same name, unlike
     * the list position kept through getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quran.tilawatequran.SumeyyeEddeb.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value wins. Because loadSavedRepeatMode substitutes OFF for a missing key, the
     * fallbacks below run only if getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = loadSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            }
            else if (audioService != null) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A stored string that is not a RepeatMode constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();

        return preferences != null
               ? Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
               : null;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that is not a PlayOrder name makes valueOf
     * throw.
     */
    private Playlist.PlayOrder loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();

        return preferences != null
               ? Playlist.PlayOrder.valueOf(preferences.getString(PLAYLIST_MODE_KEY, Playlist.PlayOrder.SEQUENTIAL.name()))
               : null;
    }

    /**
     * Reads the index saved by saveListPosition, defaulting to 0 (the top) on first run.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is fully visible, along with the
     * playlist's state and current index. commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also resets the time text when the seek bar is missing from the layout.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a connected service, an activity playlist, and a service list that isSameAs
     * it. Most service commands and every AudioServiceReceiver broadcast are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE marks a device
     * without a voice radio, on which a ringtone cannot be set.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * With the menu already built, the refresh item shows the progress layout and
     * refreshInProgress is set to false. Without it, refreshInProgress is set to true so
     * onCreateOptionsMenu calls this again once the item exists.
     */
    private void startRefreshSpinner() {
        boolean autoRefreshNeeded = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            autoRefreshNeeded = false;
        }

        refreshInProgress = autoRefreshNeeded;
    }

    /**
     * Clears the flag even without a menu item, so a rebuilt menu does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop nulls it, and the method stops early
     * if the layout has none. When the service does not play this list, every control returns to
     * idle with a no_track title. Otherwise the bar gets the track's duration as its maximum, and
     * -1 for position or duration shows "0:00". The progress updater starts while playing, and a
     * seek listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the current text only when none is shown yet or it is
                // the no_track placeholder, so an error message set from a broadcast stays
                // visible.
                if (trackTitleView == null  ||  statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.formatTime(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only within this playlist; the time text
                    // follows the thumb either way.
                    if (fromUser && audioService != null) {   // person moved seekbar
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager's current playlist is set first, so the SAVE request writes this activity's
     * list. The PLAYLIST_SAVED reply is received but nothing is done with it.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.action.SAVE", null, this,
                                   Audio446030_PlaylistManager.class);

        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio446030_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs the time view; forcing it visible keeps a stopped blink from leaving it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onEpisodeClick(int clickIndex) {
        if (clickIndex < 0) {
            return;
        }

        playTrackAt(clickIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the track index, which
     * onContextItemSelected decodes. Group 6 opens track info, and groups 1 to 4 set ringtone,
     * notification sound or alarm sound, or share, each only when its allow flag permits.
     */
    @Override
    public final void onEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_ID, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Hidden on devices without telephony, matching the check in setAsRingtoneOrSound.
        if (allowRingtone && hasTelephony()) {  // can't set ringtone on WiFi-only device
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio446030_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts the playlist's current index, or 0 without
     * a playlist. Pause and stop only send the matching service action. Prev and next control the
     * service only while it plays this list; otherwise they just move the playlist's current entry
     * and repaint the rows, without starting playback.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", playlist != null
                                                                    ? playlist.getCurrentIndex()
                                                                    : 0);
                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS to OFF, with
            // a toast naming the new mode.
            switch (getRepeatMode()) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Group id for the track info entry; it must differ from the action groups 1 to 4 and 11 to 19
     * handled below.
     */
    private static final int TRACK_INFO_MENU_ID = 6;

    /**
     * The item id holds the track index, and -1 means the entry is not tied to a track, so the
     * base class handles it. Known groups return true even when a guard skips the action; unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only stores the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch that fills in the info.
            case TRACK_INFO_MENU_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }

            // Ringtone types run a chain: first the write-settings grant, then the storage
            // permission, then setAsRingtoneOrSound. Each step resumes the next through the stored
            // requester id and track.
            case 1: {   // set ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsFor(1, trackIndex);
                    }
                }
                break;
            }
            case 2: {   // set notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsFor(2, trackIndex);
                    }
                }
                break;
            }
            case 3: {  // set alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionFor(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsFor(3, trackIndex);
                    }
                }
                break;
            }
            case 4: {  // share
                if (allowShare) {
                    Intent shareIntent = null;

                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            String sharingText = buildTrackDescription(audioItem);

                            // An item with neither title nor URI gives empty text, so the share
                            // falls back to the app name.
                            if (sharingText.length() == 0) {
                                sharingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Cacheable, non-live tracks only. A PLAY intent for AudioService is built with the
            // track, playlist id, manager prefix and title, plus a PendingIntent that loads the
            // playlist file. The whole intent is wrapped as a PendingIntent for the download,
            // which can fire it after the activity is gone. Each PendingIntent takes its own code
            // from RequestCodes.next(), because with flag 0 an equal intent under the same code
            // would return the existing PendingIntent with its old extras.
            case 11: {   // download and play
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent autoPlayIntent = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio446030_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio446030_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        autoPlayIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);

                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent, which starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null,
                                                           getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", true);
                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same item checks as download and play, but with AUTOPLAY false or a plain
            // downloadFile call.
            case 12: {   // download only
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            }
            // Works only while the cache service is bound; no intent fallback is sent.
            case 13: {  // cancel download
                if (this.playlist != null && audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {  // play
                playTrackAt(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the list the
            // service plays, so they never affect another row or another playlist.
            case 16: { // pause
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayFromStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setPlayFromStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the track now in the service, this seeks to 0 and zeroes its saved cache
            // progress. For any other track, only the saved progress is zeroed, which needs the
            // cache service. The rows are repainted only when something changed.
            case 18: { // replay episode
                if (audioService != null && this.playlist != null) {
                    boolean dataChanged = false;

                    if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrent(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayFromStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
                        dataChanged = true;
                    }
                    if (dataChanged) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the track, directly or through a DELETE intent when the
            // cache service is not bound.
            case 19: {  // delete
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Inflates the controls, wires the listeners and sets up the list, then restores the saved
     * state and reads the auto-play extra. After that it sources the playlist: if the manager is
     * idle, an expandable list is requested from it and answered by broadcast, while any other
     * list is built from resources and shown at once. If the manager is already busy, no new
     * request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio446030_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = ThemeUtils.getThemeId(this);
        }

        // true when the track info dialog was showing or being prepared
        boolean trackInfoRestored;

        if (savedInstanceState != null) {
            // A restored pendingItem also counts as restored, because the fetch it stood for must
            // be run again.
            trackInfoRestored = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            trackInfoShowing = trackInfoRestored;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoRestored = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            // Shows the saved title before the service connects, so the previous text stays on
            // screen through recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(EXPANSION_IN_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(EXPANSION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;

        if (!Audio446030_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio446030_track_types, R.array.Audio446030_track_files);
            if (playlistExpandable) {
                // An expandable list offers the refresh action in the menu.
                refreshNeeded = true;
                // A max age of one day, or 0 when track info was showing or being fetched.
                loadPlaylistWithMaxAge(!trackInfoShowing && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = "Audio446030/playlist_0";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio446030_track_files,
                                                                           R.array.Audio446030_track_titles,
                                                                           R.array.Audio446030_track_descriptions,
                                                                           R.array.Audio446030_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.playOrder = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.className = this.getClass().getName();

                playlist = trackBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, both flags are derived from the
                // resource arrays, since no saved state supplies them.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio446030_track_types, R.array.Audio446030_track_files);
            }
            if (Audio446030_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Uses the theme colors until onToolbarSwatchReady supplies better ones.
        applyThemeColors(-1);
    }

    /**
     * The info dialog's OK and cancel both clear trackInfoShowing, so a closed dialog is not saved
     * as showing. Cancelling the progress dialog interrupts the running task, drops the pending
     * item and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                  trackInfoShowing = false;
                              }
                          })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialogInterface) {
                                  trackInfoShowing = false;
                              }
                          })
                    .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio446030.this.infoTask != null) {
                            Audio446030.this.infoTask.cancel(true);
                            Audio446030.this.infoTask = null;
                            Audio446030.this.pendingItem = null;

                            Audio446030.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with an icon or removed, depending on shareInMenu. Refresh
     * stays only when the list can be refreshed, and an expansion that started before the menu
     * existed gets its spinner here. The base-class overload receives the inflater as well as the
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The metadata task is cancelled and the pending item dropped, so no fetch survives the
     * activity. The service reference is released here, while unbinding happens earlier in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The repeat entries need a playlist; without one they fall through to the base class. The
     * shuffle entries report false, so the base class also sees them. Share prefers the service's
     * now-playing title and visible URI, then the playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                String sharingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getCurrentTitle();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharingText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isUriVisible()) {
                        if (sharingText.length() > 0) {
                            sharingText = sharingText + " ";
                        }
                        sharingText = sharingText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharingText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (sharingText.length() == 0) {
                    sharingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the list position and player state even if the process is killed while in
     * the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Each section of the info dialog (artist, album, year, stream status, description) shows with
     * its heading and divider only when its text is non-empty. Otherwise all three views are GONE,
     * so no empty heading remains. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // trackInfoView is null if trackInfoShowing was restored but the dialog not yet shown
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                      ? trackInfoTitle
                                      : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {  // hide section when no artist
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {  // hide section when no album
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {  // hide section when no year
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {  // hide section when no shoutcast
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll applies after the dialog's layout has measured
                            // the description.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {  // hide section when no description
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Preparing the progress dialog starts the fetch for the pending item, including after
            // recreation when pendingItem was restored. A live stream runs StreamMetadataTask,
            // unless its URI was already recorded as having no info, in which case the dialog
            // shows at once with empty info. An asset opens its file descriptor, and any other
            // item runs RemoteMetadataTask on its URI. Every path ends in showTrackInfo or removes
            // the dialog.
            final AudioItem audioItem = this.pendingItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        InfoTask.Callback callback = new InfoTask.Callback() {
                            @Override
                            public void onInfoAvailable(StreamInfo streamInfo) {
                                // remember a stream without status page so it is not asked again
                                if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, streamInfo);
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingItem = audioItem;
                InfoTask.Callback callback = new InfoTask.Callback() {
                    @Override
                    public void onInfoAvailable(StreamInfo streamInfo) {
                        showTrackInfo(audioItem, streamInfo);
                    }
                };

                if (audioItem.isAsset()) {
                    LocalMetadataTask metadataTask = new LocalMetadataTask(callback);

                    infoTask = metadataTask;
                    try {
                        String localFilePath = audioItem.uri;
                        String localPlaylistFolder = playlist.folder;
                        // The asset path is the playlist folder joined with the item URI. For
                        // example, folder "f" and URI "a.mp3" give "f/a.mp3", while an empty or
                        // null folder uses "a.mp3" as is.
                        String path = localPlaylistFolder != null && !"".equals(localPlaylistFolder)
                                      ? localPlaylistFolder + "/" + localFilePath
                                      : localFilePath;

                        metadataTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        // When the asset cannot be opened, the progress dialog is closed and a
                        // toast with the track title appears instead of the info dialog.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    showToast(audioItem.title);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);

                infoTask = remoteTask;
                remoteTask.execute(audioItem.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is closed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, using the same
     * saved-first lookup as the indicators; any other repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int menuId = getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(menuId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem subitem = submenu.findItem(menuId);

                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the requester ids passed to requestPermissions. A grant sets the stored
     * track as the matching sound type, and a denial does nothing. The pending fields are cleared
     * whatever the outcome, even for codes handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react. An EXPANDED status expands again, and SAVED reloads the file
     * with a one-day maximum age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus currentStatus = Audio446030_PlaylistManager.readStatus(this);

            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is saved only while the info dialog shows with its view; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(EXPANSION_IN_PROGRESS_KEY, refreshInProgress);
        outState.putBoolean(EXPANSION_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if needed, but binding alone does not run
     * its onStartCommand. Each receiver is registered only when its field is null, so repeated
     * starts never register one twice. The closing refresh may run before the service connects, in
     * which case the connection callback refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED");

            filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_SET");

            filter.addAction("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Unbinding
     * does not stop a service that was started with startService, so playback continues. Views are
     * dropped and looked up again after restart, and the spinner and its pending flag are cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio446030_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A primary color of -1 leaves the control bar's background unchanged, but the body text color
     * is always passed on to recolor the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Recognizes the two SetRingtoneService results but takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, keep the saved shuffle and
     * repeat modes, sync the service and repaint. LOADED also saves the list back and refreshes
     * playback. NOT_LOADED falls back to expanding from the resource arrays. For ERROR, only
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old list before it is replaced: the service gets the new
                // list if it has none or holds the same one.
                boolean forcePlay = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null  ||  audioPlaylist.isSameAs(playlist)) {
                        forcePlay = true;
                    }
                }

                // Save items we want to preserve
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                // If the manager has no current playlist, the broadcast is ignored and the old
                // list stays.
                Playlist loadedPlaylist = Audio446030_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore items we preserved
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    updatePlaylistInService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Written back so the file matches the list the activity now holds.
                    savePlaylistFile();

                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // blink now playing text if paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean forcePlay = false;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    if (audioPlaylist == null  ||  audioPlaylist.isSameAs(playlist)) {
                        forcePlay = true;
                    }
                }

                // Save items we want to preserve
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();

                Playlist expandedPlaylist = Audio446030_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Restore items we preserved
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    updatePlaylistInService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (forcePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when no expanded list is available.
                stopRefreshSpinner();
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Audio446030.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this activity's list. Each playback state
     * has its own handling, and every state change repaints the rows. Position updates move the
     * bar and time, now-playing text sets the title, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; Enum.valueOf throws for
                // anything else, including null.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    // Preparing already shows the pause button and a zeroed position, so the
                    // controls respond before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop, the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // A full refresh reads the new duration and starts the once-a-second
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing positions default to 0.
                    int position = intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped and the title is not the placeholder becomes "", keeping the
                // cleared title from a stop.
                if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Stays visible, because refreshPlaybackUi replaces only the placeholder
                    // title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The activity field must be set before execute, since doInBackground reads the activity's
     * playlist and services from a background thread. The result is a Boolean that tells
     * onPostExecute whether to repaint the rows, which it skips when the task was cancelled or the
     * list view is gone.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio446030 activity;

        // Brings the cache states of the playlist items in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateUi = false;

            // Needs both a playlist and the cache service; otherwise it returns false and nothing
            // changes.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Stops between items once cancelled, leaving the remaining items untouched.
                    for (int counter = 0; counter < count && !isCancelled(); counter++) {
                        AudioItem audioItem = activity.playlist.getItem(counter);

                        if (audioItem == null) {
                            continue;
                        }
                        String trackUri = audioItem.uri;
                        boolean itemIsPlaying = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isInCache(trackUri)) {
                            CacheItem item = activity.audioCacheService.getItem(trackUri);

                            // A downloaded item loses its keep mark unless the network is up and
                            // its file is on disk.
                            if (item.downloaded) {
                                if (!(networkAvailable && activity.isCachedFilePresent(item.path))) {
                                    activity.audioCacheService.setKeep(trackUri, false);
                                    updateUi = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED) {
                                if (networkAvailable && activity.isCachedFilePresent(item.path)) {
                                    activity.audioCacheService.setKeep(trackUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.NONE);
                                }
                                updateUi = true;
                            }
                            CacheItem.Status itemStatus = item.status;

                            // Queued items start downloading once downloads are allowed, but only
                            // cacheable tracks that are not live streams.
                            if (downloadAllowed && itemStatus == CacheItem.Status.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri, false);
                                }
                            }
                            // Change PLAYING or STREAMING to STOPPED unless it is the current track
                            else if ((itemStatus == CacheItem.Status.PLAYING || itemStatus == CacheItem.Status.STREAMING)
                                     && (!isPlayingThisPlaylist || !itemIsPlaying)) {
                                activity.audioCacheService.setStatus(trackUri, CacheItem.Status.STOPPED);
                                updateUi = true;
                            }
                        }
                        // The current item takes STREAMING or PLAYING from the service, or PAUSED;
                        // any other service state leaves its status untouched.
                        if (isPlayingThisPlaylist && itemIsPlaying) {
                            CacheItem.Status newStatus;

                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
                                                                                 : CacheItem.Status.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            else {
                                continue;
                            }
                            activity.audioCacheService.setStatus(trackUri, newStatus);
                            updateUi = true;
                        }
                    }
                }
                else {   // no audio service
                    // Without the audio service, only the file reconciliation of the branch above
                    // runs; play states are left alone.
                    int count = activity.playlist.size();

                    for (int counter = 0; counter < count && !isCancelled(); counter++) {
                        AudioItem audioItem = activity.playlist.getItem(counter);

                        if (audioItem == null) {
                            continue;
                        }
                        String trackUri = audioItem.uri;

                        if (activity.audioCacheService.isInCache(trackUri)) {
                            CacheItem item = activity.audioCacheService.getItem(trackUri);

                            if (item.downloaded) {
                                if (networkAvailable && activity.isCachedFilePresent(item.path)) {
                                    continue;
                                }
                                activity.audioCacheService.setKeep(trackUri, false);
                            }
                            else {
                                if (item.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (networkAvailable && activity.isCachedFilePresent(item.path)) {
                                    activity.audioCacheService.setKeep(trackUri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(trackUri, CacheItem.Status.NONE);
                                }
                            }
                            updateUi = true;
                        }
                    }
                }
            }

            return updateUi;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateUi = (Boolean) result;

            // Repaints only when at least one status changed, and never after cancellation.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();

                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
