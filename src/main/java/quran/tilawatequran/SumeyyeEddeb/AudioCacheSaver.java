package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the {@link AudioCacheMap} registered under a file name with
 * {@link AudioCacheService#registerCache} to that file in the app's files folder, and broadcasts
 * SAVED, CANCELLED or ERROR with the file name.
 * <p>
 * It is started with startForegroundService, so it runs in the foreground.
 * </p>
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheSaver");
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
     * Called when the service is quitting: a save not yet begun is reported as cancelled.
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
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the map registered under EXTRA_FILENAME.
     *
     * @param intent the request, holding the file name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        if (this.cancelled) {
            result = BROADCAST_CANCELLED;
        }
        else {
            try {
                AudioCacheSaver.write(this, filename, AudioCacheService.getCacheMap(filename));
                result = BROADCAST_SAVED;
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent resultIntent = new Intent(result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(resultIntent);
    }

    /**
     * Writes a map to a file with Java serialization, replacing the file.
     *
     * @param context  the context whose files folder holds the file.
     * @param filename the name of the file.
     * @param cache    the map.
     * @throws IOException if the file cannot be written.
     */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeObject(cache);
        }
        finally {
            out.close();
        }
    }

    /**
     * Builds the notification of the cache services that run in the foreground. It uses the
     * channel that AudioCacheService, which starts them, has created.
     *
     * @param service the service that shows it.
     * @return the notification.
     */
    static Notification buildNotification(Service service) {
        return new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    private static final String BROADCAST_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.";
    public static final String BROADCAST_SAVED =
            BROADCAST_PREFIX + "SAVED";
    public static final String BROADCAST_CANCELLED =
            BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    /**
     * The notification channel made by AudioCacheService.
     */
    static final String NOTIFICATION_CHANNEL = "audio_cache";
    /**
     * The id of the foreground notification of the saver and the updater; it differs from the
     * download notification of AudioCacheService, which these services must not remove.
     */
    static final int NOTIFICATION_ID = 0x5ca7e;
    /**
     * The local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread when the service quits, read on the worker thread.
     */
    private volatile boolean cancelled;
}
