package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one request at a time.
 * <p>
 * A request carries EXTRA_FROM_URI, EXTRA_TO_PATH, EXTRA_TIMESTAMP, and optionally
 * EXTRA_ACCEPT_HEADER and EXTRA_UNACCEPTABLE_MIME_TYPES. The service broadcasts DOWNLOADING,
 * PROGRESS (with EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES, the total being -1 when unknown), then
 * DOWNLOADED, CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE). Every broadcast carries the extras of
 * the request, so the cache file name and the autoplay intent travel back with it.
 * </p>
 * <p>
 * The CANCEL action, with EXTRA_FROM_URI and EXTRA_TIMESTAMP, cancels the downloads of that URL
 * requested up to that time, whether running or still queued.
 * </p>
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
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
     * Records a CANCEL as soon as it arrives. onHandleIntent runs the queued intents one at a time
     * on the worker thread, so the running download would otherwise finish before the CANCEL
     * intent was reached; the download loop reads the record instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs a download, or answers a CANCEL that no download has taken.
     *
     * @param intent the request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing was queued or running for the URL, but its cache entry still waits for an
            // answer.
            if (this.cancelTimes.remove(fromUri) != null) {
                this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_CANCELLED, intent));
            }
        }
        else {
            this.download(intent, fromUri);
        }
    }

    /**
     * Downloads fromUri to the request's EXTRA_TO_PATH and broadcasts how it goes. A partial file
     * is deleted.
     *
     * @param request the request.
     * @param fromUri the URL to download.
     */
    private void download(Intent request, String fromUri) {
        long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        if (this.takeCancel(fromUri, requestTime)) {
            this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_CANCELLED, request));
            return;
        }
        this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_DOWNLOADING, request));

        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                    request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (responseCode / 100 != 2) {
                this.broadcastError(request, this.getString(R.string.download_error_http,
                        responseCode, connection.getResponseMessage()));
            }
            // Only the media type counts, without parameters such as "; charset=UTF-8".
            else if (contentType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(
                    contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                this.broadcastError(request, this.getString(R.string.download_error_content_type, contentType));
            }
            else {
                long totalBytes = connection.getContentLength();
                long progressBytes = 0;
                long nextProgressTime = 0;
                boolean cancelled;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while (!(cancelled = this.takeCancel(fromUri, requestTime)) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progressBytes += count;
                        long now = SystemClock.elapsedRealtime();
                        if (now >= nextProgressTime) {
                            nextProgressTime = now + PROGRESS_INTERVAL_MILLIS;
                            this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_PROGRESS, request)
                                    .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes)
                                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes));
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                if (cancelled) {
                    file.delete();
                    this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_CANCELLED, request));
                }
                else {
                    this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_DOWNLOADED, request));
                }
            }
        }
        catch (IOException ioe) {
            file.delete();
            this.broadcastError(request, ioe.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns whether a CANCEL for the URL arrived at or after the time the download was
     * requested, and if so removes it, as this download takes it.
     *
     * @param fromUri     the URL of the download.
     * @param requestTime the time of the download request.
     * @return {@code true} if the download is cancelled.
     */
    private boolean takeCancel(String fromUri, long requestTime) {
        Long cancelTime = this.cancelTimes.get(fromUri);
        if (cancelTime != null && cancelTime >= requestTime) {
            this.cancelTimes.remove(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Broadcasts ERROR for a request.
     *
     * @param request      the request.
     * @param errorMessage the message shown to the user.
     */
    private void broadcastError(Intent request, String errorMessage) {
        this.broadcastManager.sendBroadcast(this.createResult(BROADCAST_ERROR, request)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
    }

    /**
     * Creates a broadcast about a request.
     *
     * @param action  the broadcast action.
     * @param request the request, whose extras the broadcast carries.
     * @return the broadcast intent.
     */
    private Intent createResult(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    public static final String ACTION_CANCEL =
            "quran.tilawatequran.SumeyyeEddeb.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.";
    public static final String BROADCAST_DOWNLOADING =
            BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS =
            BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED =
            BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    private static final int BUFFER_SIZE = 8192;
    /**
     * The least time between two PROGRESS broadcasts of a download.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * The local broadcast manager used to send this service's broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The time of the last CANCEL by URL; written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
}
