package quran.tilawatequran.SumeyyeEddeb;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads an {@link AudioCacheMap} from a file in the app's files folder.
 * <p>
 * The loaded map is registered with {@link AudioCacheService#registerCache} under the file's name
 * before LOADED is broadcast; the receiver takes it from there. Every broadcast carries the
 * extras of the request (the file name, and MERGE_AND_DELETE when it was set).
 * </p>
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super("AudioCacheLoader");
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
     * Called when the service is quitting: a load still running is reported as cancelled.
     */
    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    /**
     * Loads the file named by EXTRA_FILENAME and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or
     * ERROR.
     *
     * @param intent the request, holding the file name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap cache = AudioCacheLoader.read(this, filename);
            if (this.cancelled) {
                result = BROADCAST_CANCELLED;
            }
            else {
                AudioCacheService.registerCache(filename, cache);
                result = BROADCAST_LOADED;
            }
        }
        catch (FileNotFoundException fnfe) {
            result = BROADCAST_FILE_NOT_FOUND;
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

    /**
     * Reads a map written by {@link AudioCacheSaver#write}.
     *
     * @param context  the context whose files folder holds the file.
     * @param filename the name of the file.
     * @return the map read.
     * @throws FileNotFoundException if there is no such file.
     * @throws IOException           if the file cannot be read or holds no map.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            return (AudioCacheMap) in.readObject();
        }
        catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        }
        finally {
            in.close();
        }
    }

    private static final String BROADCAST_PREFIX =
            "quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.";
    public static final String BROADCAST_LOADED =
            BROADCAST_PREFIX + "LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND =
            BROADCAST_PREFIX + "FILE_NOT_FOUND";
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
