package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 * <p>
 * Action SET_DOWNLOADED: the entry EXTRA_KEY of the cache file EXTRA_AUDIO_CACHE_FILENAME gets the
 * path EXTRA_PATH and is marked downloaded, in the map registered under that name if there is one
 * (so a later save of that map keeps it), else in the map read from the file; the map is then
 * written back. SAVED, CANCELLED or ERROR is broadcast with the extras of the request. It is
 * started with startForegroundService, so it runs in the foreground.
 * </p>
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheUpdater");
    }

    /**
     * Called when the service is first started up.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is quitting: an update not yet written is reported as cancelled.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * Enters the foreground, as a service started with startForegroundService must, then queues
     * the request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles SET_DOWNLOADED.
     *
     * @param intent the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
            String result;
            try {
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheLoader.read(this, filename);
                    }
                    catch (FileNotFoundException fnfe) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                if (this.cancelled) {
                    result = BROADCAST_CANCELLED;
                }
                else {
                    cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
                    cache.setDownloaded(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    AudioCacheSaver.write(this, filename, cache);
                    result = BROADCAST_SAVED;
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                result = BROADCAST_ERROR;
            }
            Intent resultIntent = new Intent(result);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtras(intent);
            this.broadcastManager.sendBroadcast(resultIntent);
        }
    }

    public static final String ACTION_SET_DOWNLOADED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.";
    public static final String BROADCAST_SAVED =
            BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_CANCELLED =
            BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * The local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread when the service quits, read on the worker thread.
     */
    private volatile boolean cancelled;
}
