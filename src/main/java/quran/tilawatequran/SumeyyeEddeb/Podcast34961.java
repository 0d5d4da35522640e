/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads and per-track
 * actions through two bound services: an audio player and an audio cache. onStart binds both
 * services and registers four local broadcast receivers, and onStop saves the playlist, cancels
 * the cache sync, unbinds and unregisters, so every service reference may be null between those
 * calls and each use checks it. The playlist is either built directly from resource arrays or
 * loaded and expanded by a separate playlist manager service, whose broadcasts replace the
 * playlist field, pass it to the player and rebind the adapter. A background task brings each
 * item's cache status in line with the files on disk and the player's state, and redraws the list
 * when anything changed. Context-menu entries, told apart by group id, start downloads, playback,
 * sound setting, track info and sharing, with storage and write-settings permission steps in
 * between.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as its own click listener, playback-action listener and long-click listener:
 * refreshAdapter passes this activity three times to the EpisodeAdapter constructor, and row
 * long-clicks come back through populateContextMenu.
 */
public class Podcast34961 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.PlaybackActionListener, EpisodeAdapter.ItemLongClickListener
{
    /**
     * Intent extra holding a track index to start once both the list and the player are ready;
     * onCreate reads it into autoPlayTrack with -1 meaning none.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
     * dialog, the refresh spinner, the refresh item and the status text survive recreation.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    /**
     * Preferences file that stores only the chosen repeat mode under "REPEAT_MODE"; list position,
     * player state and current track go to the activity's own getPreferences file instead, under
     * the three keys below.
     */
    private static final String SHARED_PREFS_NAME = "quran.tilawatequran.SumeyyeEddeb.SoundBoardActivity";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Ids for the managed dialogs: showDialog creates each once through onCreateDialog and refills
     * it through onPrepareDialog on every show, until removeDialog drops it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three values serve both as the sound kind passed to runStorageAction and as the
     * runtime permission request code, so onRequestPermissionsResult can map the code straight
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; it differs from 1 to 3 so
     * onActivityResult can tell it apart from the permission request codes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * When false, populateContextMenu adds neither "download and play" nor "download" for uncached
     * remote tracks; the cancel and stream entries do not depend on it.
     */
    private static boolean downloadOptionsEnabled;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it stays set after
     * onServiceDisconnected, so a non-null value does not prove the service is bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The "started" flags mark that a bind request has already been issued, so onStart does not
     * bind a second time while the connection callback is still on its way; onStop resets both
     * pairs.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the most recent sync task is held here; startCacheSync replaces it on every call and
     * onStop cancels whichever one is current.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo, restored from saved state in
     * onCreate and read by onPrepareDialog; empty strings make their sections disappear.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information is being fetched; non-null while a fetch is pending, and saved in
     * the Bundle so a recreated activity starts a fresh load of the playlist file.
     */
    AudioItem trackInfoItem;
    InfoTask infoTask;
    /**
     * Compared in isNewBadHtml against a track uri; a live stream whose uri equals it skips the
     * metadata fetch and shows the dialog without listener figures.
     */
    volatile String lastBadHtml;
    /**
     * True when the episode list comes through the playlist manager (loaded from or expanded into
     * the json file) rather than being built directly from resources; it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshAdapter and the player connection start track 0 if nothing else is
     * requested; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onCreate reads it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheContract cacheSnapshot;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up once and the share
     * fallbacks use it to get the app name.
     */
    int themeId = -1;
    /**
     * Kind and list position of a sound-setting request waiting for a permission answer; -1 in
     * both means nothing is pending, and every dialog, result and cancel path resets them.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionItem = -1;
    /**
     * Starts as STREAM and is replaced from the podcast preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new repeat-mode message replaces the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int pendingFlags = -536870913;
    private int pendingFlagsMask = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceStarted = false;
    /**
     * With these flags false, the matching context-menu groups fall through without doing anything
     * and the share entries are neither added to the menu nor shown as an action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Holds the visibility the next blink tick will apply to the time view, then flips.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the thread that builds it, so work posted here from metadata
     * callbacks runs on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index requested by the launching intent; both the player connection and refreshAdapter
     * consume it and set it back to -1 so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Runs each time the player binds: it makes the player and this screen share one playlist
     * instance where possible, starts a cache sync and then handles any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        /**
         * Serviceye bağlanırken yapılacaklar.
         *
         * @param className Sınıf adı.
         * @param service   Arayüz.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder exposes a reference to the service object; the null check below covers a
            // reference that yields no service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            audioServiceBound = true;
            // With no playlist yet, only the menu is refreshed; the playlist receiver later hands
            // the list to the player when it arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no list, or an empty one, adopts this screen's list outright.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // When the player already holds the same list, this screen switches to the
                    // player's instance so both see one current index and state, and the adapter
                    // is repointed to it.
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A sync now can use the player's current track to mark playing, streaming or
                // paused rows.
                startCacheSync();
                // An explicit track from the launching intent wins over the generic pending flag;
                // both are cleared once used so a later reconnection does not replay.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Forces onPrepareOptionsMenu to run again, which recomputes whether "go to current
            // track" is visible now that the player is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; the service reference is kept, so playTrack can
            // still send intents and will bind again.
            audioServiceBound = false;
        }
    };
    /**
     * Runs when the cache service binds: it points the service at the shared cache file, gives the
     * adapter access to it and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;
            // The shared cache file is made current and the per-podcast file is merged into it;
            // onStart repeats the same two calls when the service is still bound from earlier.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast34961_cache.dat");
            // Caching through the player is enabled only while the player is on this screen's
            // list.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    audioService.setCacheEnabled(true);
                }
            }
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setAudioCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // Everything that reads cache state is cut off: the snapshot is dropped and the
            // adapter loses its cache reference until the next connection.
            cacheSnapshot = null;
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setAudioCache(null);
            }
        }
    };
    /**
     * Flips the time view's visibility on every tick. Since blinkVisible starts false, the first
     * tick hides the view.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the player once a second and shows the position on the seek bar and the time view; it
     * reposts itself only while the player reports playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int seekPos = audioService.getPosition();
                    // -1 means the player has no position; the bar gets that value and the time
                    // text shows "0:00".
                    if (seekPos != -1)
                    {
                        progressBar.setProgress(seekPos);
                        // The time view is looked up the first time it is needed and cached in the
                        // field.
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPos));
                        }
                    }
                    else
                    {
                        progressBar.setProgress(seekPos);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }
                    // The next tick is scheduled on the seek bar's own queue, so it only runs
                    // while that view is attached.
                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Supplies the play order applied to newly built and reloaded playlists and consulted by the
     * shuffle indicator; as written the value it yields is SEQUENTIAL.
     */
    private Playlist.PlayOrder getIndicatorOrder()
    {
        Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
        if (order == null)
        {
            if (playlist != null)
            {
                order = playlist.playOrder;
            }
            else if (audioService != null)
            {
                order = audioService.getPlayOrder();
            }
            else
            {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Wraps the play intent from buildPlayIntent for later use by the cache service; with flags 0,
     * an existing PendingIntent that matches keeps its old extras, so callers pass a fresh
     * requestId for each distinct request.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestId)
    {
        return PendingIntent.getService(context, requestId, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }

    /**
     * Opens the episode detail screen for the tapped row; negative positions are ignored.
     */
    @Override
    public final void onEpisodeSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast34961_Episode.class);
        // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
        // copy above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail screen receives the list through the manager's static holder, not through the
        // intent; only the index travels as an extra.
        Podcast34961_PlaylistManager.setCurrentPlaylist(playlist);
        // The start is wrapped in an ActivityStarter and handed to the ad manager together with
        // the interstitial request rather than started directly.
        AdManager.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Second step of setting a track as ringtone, notification or alarm sound: it checks
     * external-storage write permission and either acts now or asks for it.
     */
    private void runStorageAction(int kind, int trackIndex)
    {
        // Kind and item are stored before anything else because the permission result arrives
        // later in onRequestPermissionsResult with only the request code, and the item must be
        // recovered from here.
        pendingPermissionKind = kind;
        pendingPermissionItem = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only after the
            // user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // Declining, dismissing or any other button clears the pending request
                            // so a stale item cannot be acted on later.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionKind = -1;
                                pendingPermissionItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind is reused as the request code, so the result is
                                // matched to the same sound type.
                                ActivityCompat.requestPermissions(Podcast34961.this, new String[]
                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionKind);
                                break;
                            default:
                                pendingPermissionKind = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionKind = -1;
                        pendingPermissionItem = -1;
                    }
                });
            }
            else
            {
                // No rationale needed: the permission is requested at once, again with the kind as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, kind);
            }
        }
        else
        {
            // Permission already held: the kind maps directly to a RingtoneManager type, for
            // example kind 2 sets the track as notification sound.
            switch (kind)
            {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // After acting, the pending pair is cleared so the same request cannot be replayed.
            pendingPermissionKind = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step for the sound actions when the app may not write system settings: it always shows
     * an explanation and, on OK, opens the system screen for this package.
     */
    private void requestWriteSettingsPermission(int kind, int trackIndex)
    {
        pendingPermissionKind = kind;
        pendingPermissionItem = trackIndex;
        // The pending pair set above survives the trip to the settings screen; onActivityResult
        // with code 50 reads it to continue with runStorageAction.
        showRationaleDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionKind = -1;
                        pendingPermissionItem = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri limits the settings screen to this app's own toggle.
                        intent.setData(Uri.parse("package:quran.tilawatequran.SumeyyeEddeb"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionKind = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionKind = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * maxAgeMillis limits how old the saved playlist file may be. 0 forces a fresh load and
     * DateUtils.DAY_IN_MILLIS allows one day.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Loading runs in the playlist manager service; the outcome arrives later as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.action.LOAD", null, this, Podcast34961_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", "Podcast34961_playlist.json");
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by the "which" value, while the cancel
     * listener covers back presses and outside taps.
     */
    private void showRationaleDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Turns fetched stream information into the track-info dialog's fields and shows it; callers
     * may run on a background task, so the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        // The fetch is marked finished before posting, so a recreation from now on will not
        // restart it.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed, not just hidden, so the next request builds
                    // a fresh one and re-enters onPrepareDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String streamInfoText;
                    // Listener figures are shown only for a stream result other than the empty
                    // value returned by StreamInfo.empty().
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title, it is placed two lines below the track title; for
                        // example "Radio" with song "Song A" gives "Radio", a blank line, then
                        // "Song A".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + streamInfo.getSongTitle() : item.title;
                        // A non-zero status selects the online text; the remaining lines show
                        // current and unique listeners, the peak, the maximum and the bitrate, one
                        // per line.
                        streamInfoText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        streamInfoText = "";
                    }
                    trackInfoShoutcast = streamInfoText;
                    // Artist, album and year are emptied so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item itself, and the scroll offset
                    // restarts at the top for a new track.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A cached file counts only while the cache service is bound and the path is non-empty and
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * The text is kept in a field so onSaveInstanceState can carry it over; the title view is
     * looked up again after playTrack or onStop has dropped the cached reference.
     */
    private void setStatusText(String statusText)
    {
        this.statusText = statusText;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(statusText);
        }
    }

    // Hands the freshly loaded playlist to the player, keeping the track it is on.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a bound player or a new list there is nothing to hand over.
        if (audioService != null && newPlaylist != null)
        {
            // An empty player skips every check and simply takes the new list below.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the player's list does not match, the index is carried over only if the two
                // lists are the same list; otherwise the method returns without installing
                // anything.
                if (!oldPlaylist.matches(playlist))
                {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The player's list index is trusted only when it still points at the item the
                    // player holds; otherwise the held item is searched in the new list, first as
                    // an item and then by its uri.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    // For example, with the old index at 3 but the player on an item found at 5 in
                    // the new list, the new list becomes current at 5.
                    if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null)
                        {
                            trackIndex = newPlaylist.indexOf(track);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOf(track.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player's playback state is copied so populateContextMenu, which reads the
                // list's state, matches what is playing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // The player type value 2 is set wherever this screen hands a list to the player, the
            // same value the play intents carry as PLAYER_TYPE.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Applies the mode to the playlist, and to the player while it plays this list, and stores it
     * under "REPEAT_MODE" with a blocking commit. One toast is reused, so a new message replaces the old one instead of
     * queuing. A null or empty message, as the menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeMessage)
    {
        // The player only receives the new mode when it is playing this screen's list; another
        // list keeps its own mode.
        if (isPlayingThisPlaylist())
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        // The stored name is read back by PlaylistManagerReceiver and applied to every loaded or
        // expanded list.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null)
            {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (modeMessage != null && modeMessage.length() > 0)
        {
            if (modeMessage != null && modeMessage.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(modeMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * The playlist index is set before anything is checked, so it moves even when no player is
     * bound or the adapter has no item at that position. A saved position is passed as SEEK_TO
     * only when it is 0 or more and the track is not already in the player, which goes on with it.
     */
    private void playTrack(int position)
    {
        // Starts the given row through the player service, binding to it if needed.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        // The row item comes from the adapter, so a position beyond the adapter's items plays
        // nothing.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null)
        {
            // The player is given this list, with cache enabled, before the play intent is sent,
            // so the index in the intent refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            // The action string is taken from the running service so the intent matches what that
            // service handles.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", position);
            if (audioCacheService != null)
            {
                // The saved offset for the track comes from the cache; for example a saved 42000
                // for a track the player is not holding becomes SEEK_TO 42000.
                int seekTo = audioCacheService.getProgress(item.uri);
                if (seekTo >= 0 && !(audioService.hasTrack() && audioService.trackIndex == position && item.isSameAs(audioService.getCurrentItem())))
                {
                    intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            // The cached title view is dropped so the next setStatusText finds it again.
            titleView = null;
            // A player reference can outlive its binding after a disconnect; in that case the same
            // intent is used to bind again.
            if (!audioServiceBound)
            {
                audioServiceStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds the play request used for deferred playback: track index, player type, playlist id
     * when known, the manager's action prefix and an optional title.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
    {
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_ID", playlist.id);
        }
        // The manager's action prefix goes along with the playlist id in the same intent.
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_MANAGER_PREFIX", Podcast34961_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TITLE", trackTitle);
        }
        // A PendingIntent for loading this podcast's playlist file is attached as well, under
        // PLAYLIST_LOAD_INTENT.
        Intent playlistIntent = Podcast34961_PlaylistManager.createLoadIntent(context, "Podcast34961_playlist.json");
        // Each call draws a new request code from RequestCodes.next for the attached load intent.
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0));
        return intent;
    }

    /**
     * soundType is RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. The checks run
     * in this order: storage mounted, playlist present, valid index, not a live stream, and, for a
     * ringtone, telephony present.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Third step of the sound actions, reached once the needed permissions are held.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index gives a null item and the "could not get selected item"
                // message.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Only ringtones need telephony; notification and alarm sounds are allowed
                        // on a device without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The work is handed to SetRingtoneService with the item, the playlist
                        // folder and the sound type; its outcome is broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            // Any value other than the three RingtoneManager types throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameId);
    }

    /**
     * Builds "podcast_event" from the lower-cased type name.
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
     * the json file; the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast34961_PlaylistManager.class);
        // The builder carries id, type, play order, repeat mode and detail class name; no tracks
        // are added to it here.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast34961/podcast_playlist_1";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.playOrder = getIndicatorOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "quran.tilawatequran.SumeyyeEddeb.Podcast34961_Episode";
        // This list is published through the manager's static holder before the service starts.
        Podcast34961_PlaylistManager.setCurrentPlaylist(builder.build());
        // The request names resource arrays for files, titles, descriptions and types.
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast34961_track_files);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast34961_track_titles);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast34961_track_descriptions);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast34961_track_types);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", "Podcast34961_playlist.json");
        // Saving is part of the expand request, which is why the EXPANDED branch of the receiver
        // does not save again.
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays up until an EXPANDED broadcast, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshProgress();
    }

    /**
     * Binds the current list to the adapter, restores the scroll position and then handles
     * auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created once; later calls only swap its list and, when bound, its cache.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }
        // Restoring the scroll after the list is attached lets the saved index land on a real row.
        restoreListPosition();
        // Auto-play needs both a list and a player; otherwise the pending values stay for the next
        // call.
        if (playlist != null && audioService != null)
        {
            // For example, with autoPlayTrack 4: a stopped player starts row 4, a player paused on
            // another list also starts it, but one paused on this list or playing anything does
            // not.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistMine = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMine))
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            }
            else
            {
                // Without an explicit track and without the pending flag there is nothing to
                // start.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlaylistMine = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistMine))
                {
                    playTrack(0);
                }
            }
            // The pending flag is cleared after either branch has had its chance.
            autoPlayPending = false;
        }
    }

    /**
     * Reads from the activity's own preferences, so a first visit with nothing saved scrolls to
     * row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The value read here was written by saveListPosition on an earlier pause or refresh.
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the list's playback state and current index when a
     * list exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, for example when no row is fully visible, is stored as 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION)
            {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putInt(PREF_LIST_INDEX, itemIndex);
                    if (playlist != null)
                    {
                        prefEditor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        prefEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on this thread before the method returns.
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds this list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, Settings.System.canWrite does not exist, so writing settings is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A new task is created on every call; the earlier one is not cancelled here and may still
     * finish and redraw.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.execute();
        }
    }

    /**
     * Reports whether the device can act as a phone; a missing TelephonyManager counts as
     * telephony present, and only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount uses a different state string and therefore counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for the progress layout, or remembers the request when the menu is
     * not built yet.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any pending request, so a later menu build shows
     * no spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Publishes the current list through the static holder and asks the manager to write it to the
     * json file; the PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.action.SAVE", null, this, Podcast34961_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.FILENAME", "Podcast34961_playlist.json");
        Podcast34961_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * LOADED and EXPANDED both install the new list, with the repeat mode last chosen (OFF before
     * any choice) and the current play order. Only LOADED saves it back to the file, because the expand request already asks the
     * manager to save. isPlayingPlaylist is worked out against the old list, before the field is
     * replaced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // A player that holds no list counts as playing this one.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // valueOf throws for a stored string that is not a RepeatMode constant; the value
                // normally comes from setRepeatMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlayOrder playOrder = getIndicatorOrder();
                // The loaded list is read from the manager's static holder rather than from the
                // broadcast.
                Playlist newPlaylist = Podcast34961_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    // The player first tries to keep its track through syncServicePlaylist; the
                    // adapter is then rebound to the new list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the player was on the old list or had none, the new list is installed
                    // again here, even if syncServicePlaylist returned early for a different list.
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.PlayOrder playOrder = getIndicatorOrder();
                Playlist newPlaylist = Podcast34961_PlaylistManager.getCurrentPlaylist();
                // Same steps as the LOADED branch, but without saving, because the expand request
                // already asked for that.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (isPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is hidden whether or not a list was received.
                hideRefreshProgress();
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name is parsed into PlaylistStatus, and only ERROR_EXPANDING acts, by
                // hiding the spinner; valueOf throws for a name outside the enum.
                String statusText = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Player broadcasts are ignored unless the player holds this list: state changes redraw every
     * row, position changes move the seek bar and time, and errors appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED".equals(action))
            {
                // With no seek bar attached, position updates are dropped.
                if (progressBar != null)
                {
                    int pos = intent.getIntExtra("quran.tilawatequran.SumeyyeEddeb.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Nothing
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR".equals(action))
            {
                // Only a non-null error text replaces the status line.
                String error = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Cache broadcasts keep rows current: status changes and reloads redraw the list, deletions of
     * this list's files show a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADED".equals(action) || "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String downloadedFromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
                if (downloadedFromUri != null && downloadedFromUri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(downloadedFromUri);
                    }
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DELETED".equals(action))
            {
                String deletedFromUri = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI");
                if (deletedFromUri != null && deletedFromUri.length() > 0)
                {
                    // The deletion toast appears only when the deleted uri belongs to this list.
                    if (playlist != null && playlist.indexOf(deletedFromUri) != -1)
                    {
                        Toast.makeText(Podcast34961.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.FILENAME");
                // Both names count because the cache connection makes the shared file current and
                // merges the per-podcast file into it.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast34961_cache.dat")))
                {
                    // A reloaded cache file can change any item's status, so a full sync runs
                    // before the redraw.
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.CANCELLED".equals(action))
            {
                // Nothing
            }
            else if ("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ERROR".equals(action))
            {
                // Only a non-empty message is shown.
                String errorMessage = intent.getStringExtra("quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Toast.makeText(Podcast34961.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A color of -1 leaves the stored swatch unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor)
    {
        if (primaryColor != -1)
        {
            toolbarSwatch = primaryColor;
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask(){}

        /**
         * Runs off the main thread and reads the activity's fields directly; the Boolean result
         * says whether any cache entry was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            int count;
            int i;
            boolean dirty = false;
            // With no list or no bound cache, nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null)
            {
                // Connectivity and the download permission are read once and applied to every item
                // in this pass.
                boolean connected = NetworkState.isConnected();
                boolean enabled = NetworkState.isDownloadAllowed();
                AudioItem track;
                String uri;
                CacheItem item;
                if (audioService != null)
                {
                    // With a bound player, each row is also compared with the player's current
                    // track.
                    boolean isPlaylistMine = playlist.isSameAs(audioService.getPlaylist());
                    // For a foreign list the current item is AudioItem.empty(), which the
                    // player-state branch below never uses because it also requires the list to be
                    // this one.
                    AudioItem currentTrack = isPlaylistMine ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop at the next row.
                        if (isCancelled())
                        {
                            break;
                        }
                        track = playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }
                        uri = track.uri;
                        boolean isCurrentTrack = track.isSameAs(currentTrack);
                        // Cache corrections are made only for uris the cache already knows.
                        if (audioCacheService.isInCache(uri))
                        {
                            item = audioCacheService.getItem(uri);
                            // A downloaded entry loses its keep mark when offline or when its file
                            // is gone; for example, offline with the file present still clears
                            // keep.
                            if (item.downloaded)
                            {
                                if (!(connected && cachedFileExists(item.path)))
                                {
                                    audioCacheService.setKeep(uri, false);
                                    dirty = true;
                                }
                            }
                            else if (item.status == CacheItem.Status.DOWNLOADED)
                            {
                                // An entry marked DOWNLOADED but not flagged downloaded is kept
                                // when online with its file present, otherwise reset to NONE;
                                // either way the list counts as changed.
                                if (connected && cachedFileExists(item.path))
                                {
                                    audioCacheService.setKeep(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                }
                                dirty = true;
                            }
                            // The status read here comes from the item fetched before the
                            // corrections above, so a reset to NONE is not seen until the next
                            // pass.
                            CacheItem.Status cacheItemStatus = item.status;
                            // Queued downloads start only when downloads are allowed and the track
                            // is cacheable and not a live stream.
                            if (enabled && cacheItemStatus == CacheItem.Status.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isLiveStream())
                                {
                                    audioCacheService.downloadFile(track.uri, false);
                                }
                            }
                            else if (cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                            {
                                // A row still shown as playing or streaming is stopped unless it
                                // is the player's current track on this list.
                                if (!isPlaylistMine || !isCurrentTrack)
                                {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current track takes its status from the player, whether or not its
                        // uri was in the cache: streaming, playing or paused; a stopped player
                        // leaves the status as it is.
                        if (isPlaylistMine && isCurrentTrack)
                        {
                            if (audioService.isPlaying())
                            {
                                if (audioService.isStreaming())
                                {
                                    audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    dirty = true;
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    dirty = true;
                                }
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the downloaded-file corrections run; no downloads
                    // start and no play status is set.
                    count = playlist.size();
                    for (i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        track = playlist.getItem(i);
                        if (track == null)
                        {
                            continue;
                        }
                        uri = track.uri;
                        if (!audioCacheService.isInCache(uri))
                        {
                            continue;
                        }
                        item = audioCacheService.getItem(uri);
                        if (item.downloaded)
                        {
                            if (!(connected && cachedFileExists(item.path)))
                            {
                                audioCacheService.setKeep(uri, false);
                                dirty = true;
                            }
                        }
                        else if (item.status == CacheItem.Status.DOWNLOADED)
                        {
                            if (connected && cachedFileExists(item.path))
                            {
                                audioCacheService.setKeep(uri, true);
                            }
                            else
                            {
                                audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                            }
                            dirty = true;
                        }
                    }
                }
            }
            // The boolean is boxed into the task's Object result and unboxed in onPostExecute.
            return dirty;
        }

        /**
         * Cancelled tasks finish without touching the views.
         */
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the transport controls, the shuffle indicator and the repeat indicator.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int clickedId = v.getId();
            if (clickedId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The list's current index is sent as it is, or 0 when there is no list.
                    intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (clickedId == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go to the player whatever list it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (clickedId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (clickedId == R.id.prev)
            {
                // When the player holds this list, previous and next are sent to it; otherwise
                // only the list's index moves and the rows are redrawn, with no playback.
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (clickedId == R.id.indicator_shuffle)
            {
                if (getIndicatorOrder() == Playlist.PlayOrder.SEQUENTIAL)
                {
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (clickedId == R.id.indicator_repeat)
            {
                // Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
                // to OFF, with a toast naming the new mode; no list counts as OFF.
                Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the row position and the group id the action, both set in
     * populateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int position = item.getItemId();
        // NO_POSITION means the item did not come from a row, so the base class handles it.
        if (position == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 to 18
        // control playback and 19 deletes the download.
        int group = item.getGroupId();
        Intent intent;
        AudioItem audioItem;
        switch (group)
        {
            // The sound actions check write-settings access first and storage permission second; a
            // false allowed flag makes the tap do nothing.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        runStorageAction(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        runStorageAction(REQUEST_SET_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        runStorageAction(REQUEST_SET_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
                break;
            case 4:
                // The share text falls back to the app name when the item gives no text.
                if (shareEnabled)
                {
                    intent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // The item is stored and the progress dialog shown; preparing that dialog
                        // in onPrepareDialog is what starts the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    // Download-and-play applies only to cacheable, non-live tracks.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // The play PendingIntent gets a fresh request code so each download
                        // carries its own play request with this row's index and title.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = getPlayPendingIntent(this, playlist, position, audioItem.title, requestCode);
                        if (playIntent != null)
                        {
                            // A bound cache starts the download directly; otherwise a DOWNLOAD
                            // intent starts the service with the same uri and autoplay request.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", true);
                                intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download: through a start intent when the cache is unbound, or
                        // directly when bound, in both cases without autoplay.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache; without one the tap does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which picks up any saved offset from the
            // cache.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is current in the player's copy of this
                // list.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                {
                    audioService.playerType = 2;
                    audioService.setCacheEnabled(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind on the current row seeks the player to 0 and clears the saved offset; on any
            // other row it only clears the saved offset, which needs a bound cache.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean dataChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playerType = 2;
                        audioService.setCacheEnabled(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        dataChanged = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // For example, a row with saved progress 30000 that is not playing gets
                        // progress 0 and the list is redrawn.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        dataChanged = true;
                    }
                    if (dataChanged)
                    {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deletion goes through a DELETE start intent when the cache is unbound,
                        // or directly when bound.
                        if (audioCacheService == null)
                        {
                            intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups are passed to the base class.
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when its allowed flag kept it from
        // acting.
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the auto-play request and then
     * either loads the playlist through the manager or builds it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34961_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme id is resolved once and kept for the app-name fallbacks.
        if (themeId == -1)
        {
            themeId = ThemeUtils.getThemeId(this);
        }
        boolean needRefresh = false;
        // needRefresh records that a track-info fetch was pending when the activity was saved.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                needRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            // The status text is reapplied only when one was saved.
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(EXTRA_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means the launching intent asked for no particular track.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Generic auto-play starts off for every creation; only an explicit track from the intent
        // plays automatically.
        autoPlayPending = false;
        // When the manager is idle, an expandable list is loaded from its file and any other list
        // is built here from resources and bound at once.
        if (!Podcast34961_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34961_track_types, R.array.Podcast34961_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A maximum age of 0 forces a reload. With one day, a file younger than a day is
                // used as is.
                loadPlaylist(needRefresh || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast34961/podcast_playlist_1";
                builder = builder.fromResources(this, R.array.Podcast34961_track_files, R.array.Podcast34961_track_titles, R.array.Podcast34961_track_descriptions, R.array.Podcast34961_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.playOrder = getIndicatorOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.className = "quran.tilawatequran.SumeyyeEddeb.Podcast34961_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is busy, its result arrives through the receiver registered in
            // onStart; a fresh start still works out whether the list is expandable so the refresh
            // item appears.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast34961_track_types, R.array.Podcast34961_track_files);
                refreshNeeded = playlistExpandable;
            }
            // A running expansion shows the spinner now, or once the menu exists.
            if (Podcast34961_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation at creation is kept in a field.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds the player and the cache service if needed and registers the four local receivers;
     * onStop undoes each of these.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound without being started; BIND_AUTO_CREATE creates it if needed.
        if (!audioServiceBound && !audioServiceStarted)
        {
            audioServiceStarted = true;
            Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quran.tilawatequran.SumeyyeEddeb.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted)
        {
            audioCacheStarted = true;
            Intent intent = new Intent("quran.tilawatequran.SumeyyeEddeb.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // The cache is started as well as bound, so it keeps running after onStop unbinds.
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // A cache still bound from earlier is pointed back at the shared file and the
            // per-podcast file merged again.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast34961_cache.dat");
        }
        // Receivers are created only when absent; onStop unregisters them and sets them to null,
        // so each start registers each receiver once.
        if (audioCacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DELETED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.Podcast34961.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * A pending metadata fetch is cancelled and the references to the item and the player are
     * dropped.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds the row's context menu; invalid positions get no entries at all, and without a bound
     * cache only the share entry can appear.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position)
    {
        // Group ids added here are the ones onContextItemSelected switches on, and the row
        // position is used as the item id.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null)
            {
                menu.setHeaderTitle(trackItem.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null)
            {
                // Remote tracks that can be cached but are not downloaded yet get the download and
                // stream branch; local, uncacheable or downloaded tracks get the play branch
                // below.
                if (trackItem != null && trackItem.isCacheable() && !trackItem.isLocalFile() && !audioCacheService.isDownloaded(trackItem.uri))
                {
                    CacheItem.Status status;
                    if (downloadOptionsEnabled)
                    {
                        // A track counts as downloadable unless it is queued, downloading,
                        // downloaded or playing; for example a STREAMING track is downloadable.
                        boolean isDownloadable = audioCacheService != null && (status = audioCacheService.getStatus(trackItem.uri)) != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                        if (isDownloadable)
                        {
                            // A track already streaming is offered plain download but not
                            // download-and-play.
                            if (audioCacheService.getStatus(trackItem.uri) != CacheItem.Status.STREAMING)
                            {
                                menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    boolean isDownloading = audioCacheService != null && audioCacheService.getStatus(trackItem.uri) == CacheItem.Status.DOWNLOADING;
                    if (isDownloading)
                    {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the track is streaming, downloading, downloaded
                    // or playing; for example a QUEUED track can be streamed.
                    boolean isStreamable = audioCacheService != null && (status = audioCacheService.getStatus(trackItem.uri)) != CacheItem.Status.STREAMING && status != CacheItem.Status.DOWNLOADING && status != CacheItem.Status.DOWNLOADED && status != CacheItem.Status.PLAYING;
                    if (isStreamable)
                    {
                        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // A row is current only if the player holds this list and the list's index is
                    // this row.
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                    if (isCurrent && audioService.isPlaying())
                    {
                        menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Stop is offered while playing or paused; rewind is added when the player's
                    // position is past 0.
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(trackItem.uri) > 0)
                    {
                        // Rows that are not current offer rewind when the cache holds a saved
                        // offset above 0.
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                    // This branch reads the list's stored state, copied from the player by
                    // syncServicePlaylist, not the player's own state.
                    AudioService.PlaybackState playbackState = playlist.state;
                    // Play is offered on every row except the current one while it is Playing.
                    if (!isCurrent || playbackState != AudioService.PlaybackState.Playing)
                    {
                        menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent)
                    {
                        // Pause also appears while Preparing, and stop in any state but Stopped.
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getProgress(trackItem.uri) > 0)
                    {
                        menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for tracks whose download is complete.
                    if (trackItem != null && audioCacheService.isDownloaded(trackItem.uri))
                    {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * For example, title "T", artist "A" and album "B" give "T (A, B) " followed by the uri, and
     * the result is wrapped in the listening_to string. With no title, only the uri is used. With
     * neither, the text is empty, so the callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Builds the "listening to" text for a track, or an empty string when the track has
        // neither title nor uri.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses appear only when at least one of artist, album or year is
                // present, in that order and separated by commas.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            // The year is parsed into a date and shown as an abbreviated date in
                            // the device's format; for example title "T" with only a year gives "T
                            // (" plus that date plus ")".
                            Date date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            Date date = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        Date date = DateParser.parse(year);
                        details += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = details + ")";
                }
                // The uri always follows the title after a space.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        // Only non-empty text is wrapped in the listening_to string, so callers can test for
        // length 0 and use their own fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
    }

    @Override
    protected void setContentView()
    {
        // Sets audio_main as this screen's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the managed dialogs; each is built once per id and reused until removeDialog, while
     * onPrepareDialog refreshes it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so saved state will not
                                // reopen the dialog and the next creation does not force a
                                // playlist reload.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog is shown while track information is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch, forgets the item and removes the
                        // dialog so the next request starts clean; with no task running,
                        // cancelling only dismisses it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track-info dialog from the fields, or starts the metadata fetch when the progress
     * dialog is about to show.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Fields are copied only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title is replaced by the track_has_no_title text.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text; all three show when
                    // the value is non-empty and are set to GONE otherwise, so empty sections take
                    // no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description section can be long enough to scroll, so only
                            // it restores the saved offset.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling at once would use the old height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // No stored item, for example after a cancel, means there is nothing to fetch, and
                // the progress dialog is removed on the next handler turn.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // Live streams fetch stream metadata by uri, except a uri equal to
                    // lastBadHtml, which shows the dialog at once without listener figures.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            InfoTask.Callback infoTaskListener = new InfoTask.Callback()
                            {
                                @Override
                                public final void onInfoAvailable(final StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamMetadataTask streamMetadataTask = new StreamMetadataTask(infoTaskListener);
                            this.infoTask = streamMetadataTask;
                            streamMetadataTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        String filePath;
                        String folder;
                        trackInfoItem = item;
                        InfoTask.Callback infoTaskListener = new InfoTask.Callback()
                        {
                            @Override
                            public final void onInfoAvailable(final StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        // Packaged assets are opened from the app's assets, inside the playlist
                        // folder when one is set; for example folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (item.isAsset())
                        {
                            LocalMetadataTask localMetadataTask = new LocalMetadataTask(infoTaskListener);
                            infoTask = localMetadataTask;
                            try
                            {
                                filePath = item.uri;
                                folder = playlist.folder;
                                if (folder != null && !"".equals(folder))
                                {
                                    filePath = folder + "/" + filePath;
                                }
                                localMetadataTask.execute(getAssets().openFd(filePath));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // When the asset cannot be opened, the fetch is forgotten and the
                                // dialog shows the title and description alone.
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Other tracks have their metadata read from the remote uri.
                            RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(infoTaskListener);
                            infoTask = remoteMetadataTask;
                            remoteMetadataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu and keeps only the items this screen supports, then lets the base
     * class add its own with the true flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // With sharing enabled, the share item is always shown in the toolbar with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists; a spinner requested earlier is shown
        // as soon as the item exists.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Each delayed ad load also reloads the content ad into its container.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu; items it does not consume, including repeat items with no list, go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null)
                {
                    boolean isPlaylistMine = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    // The detail screen opens only when the player holds this list and it has a
                    // current track; otherwise a toast says there is none.
                    if (isPlaylistMine && currentTrack != -1)
                    {
                        Intent intent = new Intent(this, Podcast34961_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast34961_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Repeat choices from the menu pass no message, so no toast appears.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
            {
                // The share text is built from the player's title and uri when it holds a track,
                // otherwise from this list's current item, otherwise from the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getCurrentTitle();
                    // A title equal to the no_track text counts as no title; for example title "Ep
                    // 5" and uri "u" give the listening_to text for "Ep 5", a space, then "u".
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? getString(R.string.listening_to, ThemeUtils.getAppName(this, themeId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                return true;
            }
            case R.id.shuffle_mode_off:
            {
                break;
            }
            case R.id.shuffle_mode_on:
            {
                break;
            }
            // Stop is sent to the player whatever list it holds.
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and playback state are saved on every pause.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * The "go to current track" item uses the same test as its handler, so it is visible exactly
     * when selecting it would open the detail screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean isPlaylistMine = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaylistMine && currentTrack != -1)
                {
                    visible = true;
                }
            }
            gotoItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog, the refresh flags and the status text; a fetch in progress is
     * saved as its item so onCreate can tell a fetch was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is shown; otherwise the
        // key is not written and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_PROGRESS_PENDING, progressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * On return to an expandable list, the manager's last status decides what to do: after an
     * expansion the list is expanded again, after a save it is reloaded with the one-day limit,
     * and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast34961_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Returning from the write-settings screen continues the pending sound request with the
     * storage step when access is now granted, and drops it otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set, since a cancel in between clears them.
                if (pendingPermissionKind != -1 && pendingPermissionItem != -1)
                {
                    runStorageAction(pendingPermissionKind, pendingPermissionItem);
                }
            }
            else
            {
                pendingPermissionKind = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps request codes 1 to 3 back to sound types and continues only when the first result is a
     * grant; an empty result array counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including ones passed to the base
        // class.
        pendingPermissionKind = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Releases everything onStart set up, in an order where nothing is used after it is unbound.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved only when the manager is not already saving or expanding, so
        // two writes to the json file are not started at once.
        if (playlistExpandable && !Podcast34961_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The running sync is cancelled so it stops at its next item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing "started" together with "bound" lets the next onStart bind again.
        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        // The adapter loses its cache reference before the cache is unbound, so rows drawn later
        // cannot query an unbound service.
        EpisodeAdapter adapter = (EpisodeAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setAudioCache(null);
        }
        // The cache is asked to save before it is unbound.
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioCacheBound)
        {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and the spinner hidden; setStatusText and the progress updater
        // look the views up again or skip them while they are null.
        titleView = null;
        progressBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The activity title string is the name reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast34961_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
}
