/*
 * Keeps one audio cache map current and drives its downloads, saves, loads and deletes, delegating
 * the work to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, which it
 * starts with intents. Requests come in as start intents through onStartCommand or as direct calls
 * from a bound client. Results come back as local broadcasts to four inner receivers that onCreate
 * registers, and the service reports to the app with its own local broadcasts. The static
 * cacheMaps registry shares maps by filename. savingFilename and loadingFilename stop a second
 * save or load of the same file, lastChangeTime against lastSaveTime decides whether a save is
 * due, and pendingDownloads with activeDownloads decide when the download notification leaves the
 * foreground.
 */
package quran.tilawatequran.SumeyyeEddeb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheContract by delegating to currentCache, the map of whichever cache file is
 * current, and answers with neutral defaults while no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheContract {
    // Actions
    public final static String ACTION_SAVE_CACHE =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SET_ITEM =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.SET_ITEM";
    public final static String ACTION_START =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.START";
    public final static String ACTION_DOWNLOAD =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.action.DELETE";

    // Intent extras
    public final static String EXTRA_FROM_URI =
            "quran.tilawatequran.SumeyyeEddeb.extra.FROM_URI";
    public final static String EXTRA_TO_PATH =
            "quran.tilawatequran.SumeyyeEddeb.extra.TO_PATH";
    public final static String EXTRA_STATUS =
            "quran.tilawatequran.SumeyyeEddeb.extra.STATUS";
    public final static String EXTRA_FILE =
            "quran.tilawatequran.SumeyyeEddeb.extra.FILE";
    public final static String EXTRA_FILENAME =
            "quran.tilawatequran.SumeyyeEddeb.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED =
            "quran.tilawatequran.SumeyyeEddeb.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE =
            "quran.tilawatequran.SumeyyeEddeb.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY =
            "quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT =
            "quran.tilawatequran.SumeyyeEddeb.extra.AUTOPLAY_INTENT";
    public final static String EXTRA_ACCEPT_HEADER =
            "quran.tilawatequran.SumeyyeEddeb.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "quran.tilawatequran.SumeyyeEddeb.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_ERROR_MESSAGE =
            "quran.tilawatequran.SumeyyeEddeb.extra.ERROR_MESSAGE";
    public final static String EXTRA_AUDIO_CACHE_FILENAME =
            "quran.tilawatequran.SumeyyeEddeb.extra.AUDIO_CACHE_FILENAME";
    public final static String EXTRA_TIMESTAMP =
            "quran.tilawatequran.SumeyyeEddeb.extra.TIMESTAMP";
    public final static String EXTRA_PROGRESS_BYTES =
            "quran.tilawatequran.SumeyyeEddeb.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES =
            "quran.tilawatequran.SumeyyeEddeb.extra.TOTAL_BYTES";
    public final static String EXTRA_MERGE_AND_DELETE =
            "quran.tilawatequran.SumeyyeEddeb.extra.MERGE_AND_DELETE";
    public final static String EXTRA_KEY =
            "quran.tilawatequran.SumeyyeEddeb.extra.KEY";
    public final static String EXTRA_PATH =
            "quran.tilawatequran.SumeyyeEddeb.extra.PATH";

    // Broadcast actions
    public final static String BROADCAST_LOADED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_SAVED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_CANCELLED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_DOWNLOADING =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_STATUS_CHANGE =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_ALREADY_IN_CACHE =
            "quran.tilawatequran.SumeyyeEddeb.AudioCache.broadcast.ALREADY_IN_CACHE";

    // Constants
    private final static int DEFAULT_CACHE_SIZE = 1024;
    private final static String PREFS_FILENAME =
            "AudioCacheService";
    /**
     * Prefix of the preference keys that flag a file as not found; for a file named old.cache the
     * key is notfound_old.cache.
     */
    private final static String PREFS_NOT_FOUND_KEY =
            "notfound_";
    private final static String NOTIFICATION_CHANNEL =
            "audio_cache";

    // Fields
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration depends on onCreate
     * having run first.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * URIs whose downloads this service has queued or heard reported as downloading; reset to null
     * rather than left empty, so every reader checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented each time the download notification is put in the foreground, decremented once
     * per finished, cancelled or failed pending download, and clamped at zero; reaching zero
     * triggers a save check and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Installed on each map that becomes current; it stamps lastChangeTime, which is what makes
     * saveIfChanged write the map.
     */
    private AudioCacheContract.StatusListener statusListener;
    private AudioCacheContract.StatusListener externalListener;
    private AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * currentCache is the map all delegating methods use, and currentFile is the name it is saved
     * under; the empty string set in onCreate means no file has been chosen yet.
     */
    private AudioCacheMap currentCache;
    private String currentFile;
    /**
     * Name of the save in flight, or empty; startSaver refuses a second save of the same name
     * until the saver receiver reports SAVED, CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; loadFile refuses a second load of the same name until
     * the loader receiver or deleteReceivers clears it.
     */
    private String loadingFilename;
    /**
     * A file to load once the running save ends; the saver receiver loads it after any save
     * outcome, and loadFile clears it when that file is loaded directly.
     */
    private String pendingFile;
    /**
     * Wall-clock millisecond stamps compared by hasUnsavedChanges; for example, a change at 5000
     * after a save finished at 4000 reports unsaved changes, while a save finishing at 6000 makes
     * the map count as saved.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Package-level access to the map size, so other classes build maps of the same size.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Uses the live instance when the caller holds one; otherwise it starts the service with
     * ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED, so onStartCommand saves currentFile only if the
     * map changed. The application context keeps the start request from depending on the caller's
     * lifetime.
     */
    static void requestSave(Context context,
                            AudioCacheService audioCacheService) {
        if (audioCacheService != null)
            audioCacheService.saveIfChanged();
        else {
            Intent serviceIntent = new Intent(
                    AudioCacheService.ACTION_SAVE_CACHE,
                    null, context.getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
            context.startService(serviceIntent);
        }
    }

    /**
     * Adds or, when cache is null, removes the registry entry for filename; a null or empty
     * filename is ignored, so the registry never holds an empty key.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(filename, cache);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; false for a null or empty filename or when the key
     * was never set.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean isMarkedNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null)
                isMarkedNotFound = prefs.getBoolean(PREFS_NOT_FOUND_KEY + filename, false);
        }
        return isMarkedNotFound;
    }

    /**
     * apply() writes the preference asynchronously, and the in-memory value is visible to the next
     * getBoolean at once, so a following isMarkedNotFound already sees the flag.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putBoolean(PREFS_NOT_FOUND_KEY + filename, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null;
    }

    /**
     * Registers the map under filename before starting the saver, so the map is in the registry
     * under the name the saver receives. The savingFilename check drops a request for a save
     * already in flight, and the name stays set until the saver receiver or deleteReceivers clears
     * it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFilename)) {
            // ContextCompat.startForegroundService uses startForegroundService on Android O and
            // later and plain startService before that.
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(filename, cache);
            saverIntent.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Writes the current map under its own name, for use just before the service moves to another
     * file; with an empty currentFile, startSaver does nothing.
     */
    private void persistCurrent() {
        AudioCacheService.registerCache(this.currentFile, this.currentCache);
        saveFile(this.currentFile);
    }

    /**
     * Always saves currentCache, whatever filename is passed, so a save request naming another
     * file writes the current map into that file.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * True only while the last status change is newer than the last completed save, as the stamps
     * on the two fields show.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Shared by onDestroy, requestSave and every path that ends the last active download, so a map
     * that has not changed since its last save is not written again.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentCache);
        }
    }

    /**
     * The loader reports back through AudioCacheLoaderReceiver. A repeat request for the file
     * already loading is ignored, and a load that starts clears pendingFile when it names the same
     * file, so the saver receiver will not load it a second time.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * With no map registered for filename, it makes an empty placeholder, registers it and starts
     * a load; the loader receiver later calls this again with persist set, finds the loaded map
     * and merges the placeholder into it. With a map registered, it rewires that map's callbacks
     * to this service and, when persist is set, merges the outgoing map into it. For example, if
     * the current map holds x and the registered map holds y, persist leaves the new current map
     * with both x and y.
     */
    private void switchToFile(String filename, boolean persist) {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null) {
            // In this branch the outgoing map is replaced without any merge, even when persist is
            // set.
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        } else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            if (persist && currentCache != null && newCache != currentCache)
                newCache.mergeFrom(currentCache);
            currentCache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Tells listeners that a load or save of filename was cancelled; sent only for the file that
     * was in flight.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error broadcast; it carries no filename or URI, only an empty EXTRA_FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast carrying a message and the URI it concerns, used when a file delete fails.
     */
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FROM_URI, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load adopts the file, and after a merge-and-delete load merges its
     * entries into the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use, since the removal code resets it to null when it empties;
     * adding a URI already present has no effect.
     */
    private void addPending(String url) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Safe to call while the set is null or with a null URL; both give false.
     */
    final boolean isPending(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    /**
     * Sent on a finished download, whether FileDownloader or AudioCacheUpdater reported it.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the entry is marked downloaded and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cached file is removed from disk, either by deleteCachedFile or through the
     * map's delete callback.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each download start bumps the count and posts under the same notification id, so concurrent
     * downloads share one notification, updated in place.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is kept and reused, so the text and progress that the PROGRESS handler sets stay
     * on it until changed; startDownload clears the content text before each build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            CharSequence title = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(title)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers the updater receiver once and returns the existing one on later calls; onCreate
     * calls it only for the registration.
     */
    private AudioCacheUpdaterReceiver getUpdaterReceiver() {
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
        return updaterReceiver;
    }

    /**
     * Unregisters every receiver and clears savingFilename and loadingFilename, since results for
     * the save and load in flight can no longer arrive and would otherwise block new requests for
     * the same names.
     */
    private void deleteReceivers() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
    }

    /**
     * This and the accessors below delegate to currentCache and fall back to an empty item, -1
     * progress, Status.NONE, false or an empty string while no map is set, which is the case after
     * onDestroy.
     */
    public final CacheItem getItem(String url) {
        return currentCache != null ? currentCache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final int getProgress(String url) {
        return currentCache != null ? currentCache.getProgress(url) : -1;
    }

    @Override
    public final CacheItem.Status getStatus(String url) {
        return currentCache != null ? currentCache.getStatus(url) : CacheItem.Status.NONE;
    }

    public final void setStatus(String url, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setStatus(url, status);
    }

    public final void setProgressAndStatus(String url, int percent, CacheItem.Status status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(url, percent, status);
    }

    public final void setProgress(String url, int percent) {
        if (currentCache != null)
            currentCache.setProgress(url, percent);
    }

    /**
     * Keep is stored as the map's downloaded flag, the same flag that decides whether
     * startDownload reuses an existing file.
     */
    public final void setKeep(String url, boolean keep) {
        if (currentCache != null)
            currentCache.setDownloaded(url, keep);
    }

    /**
     * Plain download request: no forced re-download and no PendingIntent to fire on completion.
     */
    public final boolean downloadFile(String fromUri, boolean autoplay) {
        return startDownload(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the URI is already pending, already cached, or newly queued; false when
     * there is no map, the URI is empty, or NetworkState reports no connection. A downloaded entry
     * whose file has vanished falls through and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only skips this check; the downloader itself is always sent
            // EXTRA_OVERWRITE false.
            if (!overwrite) {
                if (currentCache.isDownloaded(fromUri)) {
                    String toPath = currentCache.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            if (NetworkState.isConnected()) {
                // The foreground notification is posted only for a download that is queued, so
                // the service is in the foreground before it starts the download.
                Notification notification = getNotificationBuilder()
                        .setContentText("").build();
                showForegroundNotification(notification);
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created before the new path is assigned, and the path is
                // stored in the map so the downloader and later lookups use the same value.
                new File(currentCache.getDirectory()).mkdirs();
                String toPath = currentCache.newPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
                // The request asks for audio and lists text/html as unacceptable, so a server
                // answering with an HTML page does not get stored as the audio file.
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The cache filename and timestamp let the downloader's broadcasts be matched to
                // the cache that asked; FileDownloaderReceiver compares that filename with
                // currentFile.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                        currentFile);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                        unacceptableMimeTypes);
                startService(intent);
                // Marked pending only after the service start, and startDownload returns early on
                // a pending URI, so a second request for the same URI before it finishes starts
                // nothing.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when a map exists, the URL is non-empty, NetworkState reports a connection and the
     * entry is marked downloaded; otherwise it returns false. It returns true once the delete is
     * under way, before the result is known.
     */
    public final boolean deleteCachedFile(final String url) {
        if (currentCache != null && url != null && url.length() > 0 &&
                NetworkState.isConnected() && currentCache.isDownloaded(url)) {
            final String filePath = currentCache.getPath(url);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // FileDeleteTask reports through onFinished: success clears the downloaded
                    // flag, resets the status to READY and broadcasts DELETED; failure broadcasts
                    // an error with a message naming the path.
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onFinished(boolean result) {
                            if (result) {
                                currentCache.setDownloaded(url, false);
                                currentCache.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, filePath);
                            } else
                                broadcastErrorMessage(url, getString(
                                        R.string.unable_to_delete_file,
                                        filePath));
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so only the entry is reset, and no broadcast is
                    // sent.
                    currentCache.setDownloaded(url, false);
                    currentCache.setStatus(url, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING entry gets a cancel request; the outcome comes back as a
     * FileDownloader CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED ||
                    status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                        "quran.tilawatequran.SumeyyeEddeb.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    public final boolean isInCache(String url) {
        return currentCache != null ? currentCache.contains(url) : false;
    }

    public final boolean isDownloaded(String url) {
        return currentCache != null ? currentCache.isDownloaded(url) : false;
    }

    public final String getPath(String url) {
        return currentCache != null ? currentCache.getPath(url) : "";
    }

    public final String getLabel(String url) {
        return currentCache != null ? currentCache.getLabel(url) : "";
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * Cases: an empty name does nothing; with no map it switches without merging; the current name
     * returns early; with a named current file it saves that file and then switches without
     * merging; with no file chosen yet (currentFile empty, as after onCreate) it switches with
     * persist, so entries gathered in the unnamed startup map move into the chosen file's map.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFile))
                    return;
                else if (currentFile != null && currentFile.length() > 0)
                    persistCurrent();
                else {
                    switchToFile(filename, true);
                    return;
                }
            }
            switchToFile(filename, false);
        }
    }

    /**
     * Starts a load flagged for merging; AudioCacheLoaderReceiver then merges the current map into
     * the loaded one, deletes the loaded file and marks it not found. Files already marked not
     * found and the current file are skipped.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) &&
                !filename.equals(currentFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, filename);
            loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loaderIntent);
        }
    }

    /**
     * Handles AudioCacheUpdater's results for downloads that were recorded into another cache
     * file. SAVED fires the autoplay PendingIntent if requested and broadcasts DOWNLOADED;
     * CANCELLED and ERROR only settle the pending bookkeeping, and only for keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(
                        EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                            EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY,
                            false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            // send throws CanceledException when the PendingIntent has been
                            // cancelled; it is ignored so the bookkeeping below still runs.
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending key owns a count in activeDownloads; a key that is not
                    // pending is reported without touching the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // The clamp keeps a result arriving with no downloads counted from driving
                        // the count negative. stopForeground(true) also removes the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(
                        EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(
                        EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results; it accepts a load only for the file in flight or the
     * current file, and uses the EXTRA_MERGE_AND_DELETE flag to tell mergeAndDelete loads from
     * normal ones.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge-and-delete: the loaded map for the other file absorbs the current
                    // map's entries, becomes the current map and is registered under currentFile,
                    // while currentFile itself stays the same. The merged file is then deleted
                    // from app storage, marked not found so mergeAndDelete skips it later, and
                    // dropped from the registry. If no map is registered for it, nothing is merged
                    // and nothing is broadcast.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean merge = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
                            if (newCache != null) {
                                if (newCache != null) {
                                    newCache.deleteCallback = deleteCallback;
                                    newCache.statusListener = statusListener;
                                    if (newCache != currentCache && currentCache != null)
                                        newCache.mergeFrom(currentCache);
                                    currentCache = newCache;
                                    registerCache(currentFile, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(
                                            new FileDeleteTask.TaskCallback() {
                                                @Override
                                                public void onFinished(boolean result) {
                                                }
                                            }).execute(path);
                                }
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                                merge = true;
                            }
                        }
                        if (merge) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // A normal load is accepted only while its file is still current; a load
                        // for a file switched away from is dropped, and only clears
                        // loadingFilename so that the file can be loaded again. switchToFile with
                        // persist set merges the placeholder map only when the registered map
                        // differs from it, so entries added while loading are kept.
                        switchToFile(filename, true);
                        if (filename.equals(pendingFile))
                            pendingFile = "";
                        // Stamped so the adopted map, including any placeholder entries merged in,
                        // counts as unsaved and the next saveIfChanged writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. Every outcome clears
     * savingFilename and then starts pendingFile's load, so a deferred load always waits for the
     * save to end; only SAVED advances lastSaveTime, so a cancelled or failed save leaves the map
     * counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent saverIntent = new Intent();
                    saverIntent.setAction(BROADCAST_SAVED);
                    saverIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saverIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(saverIntent);
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast applies to the current map when its cache
     * filename equals currentFile or the map already holds the URI. onDestroy unregisters the
     * receivers before it nulls currentCache, so currentCache is set whenever these handlers run.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean isRelevant =
                    audioCacheFileName != null &&
                            audioCacheFileName.equals(currentFile);
            if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isRelevant || currentCache.contains(fromUri))) {
                    String toPath = intent.getStringExtra(
                            EXTRA_TO_PATH);
                    currentCache.setStatus(fromUri,
                            CacheItem.Status.DOWNLOADING);
                    // A download reported as running is marked pending without a count in
                    // activeDownloads, so its later result decrements only if it is the current
                    // file's download or still pending.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (isRelevant || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra(
                                            EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI is removed from the pending set below, since removal
                        // would make isPending false.
                        boolean decrementCount = isRelevant || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCount) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the URI is also in the current map, the block above has already updated
                    // it, so both maps record the download.
                    if (!isRelevant) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null &&
                                !audioCacheFileName.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "quran.tilawatequran.SumeyyeEddeb.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copying all the downloader's extras passes the autoplay flag and
                            // PendingIntent on, which the updater receiver reads when the updater
                            // reports SAVED.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                    audioCacheFileName);
                            updaterIntent.putExtra(EXTRA_KEY, fromUri);
                            updaterIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isRelevant || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES, 0);
                    // The casts keep the low 32 bits, so byte counts up to Integer.MAX_VALUE pass
                    // unchanged; a missing total gives 0, which shows an empty bar.
                    int max = (int) totalBytes;
                    int progress = (int) progressBytes;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    String contentText = "";
                    if (toPath != null) {
                        // Shows only the file name: for a path ending /audio/001.mp3 the text
                        // becomes 001.mp3, with a backslash tried when no slash is found and the
                        // whole path used when neither occurs.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0)
                            i = toPath.lastIndexOf('\\');
                        if (i >= 0)
                            contentText = toPath.substring(i + 1);
                        else
                            contentText = toPath;
                    }
                    boolean indeterminate = false;
                    Notification notification
                            = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress(max, progress, indeterminate).build();
                    // Uses the foreground notification's id, so the progress replaces the shared
                    // download notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isRelevant || currentCache.contains(fromUri))) {
                    // Same settling as the other outcomes, but only the status changes; no
                    // broadcast is sent for a cancelled download.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isRelevant || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                        EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 &&
                        (isRelevant || currentCache.contains(fromUri))) {
                    // A non-empty error message is sent in EXTRA_ERROR_MESSAGE, with the URI in
                    // EXTRA_FROM_URI. Otherwise broadcastError sends an empty EXTRA_FILE.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra(
                            EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage).putExtra(EXTRA_FROM_URI, fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isRelevant || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when FileDownloader reports a download of the current map as running.
     */
    private void broadcastDownloading(String fromUri,
                                      String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets currentFile and pendingFile to empty strings so the equals checks elsewhere never meet
     * null, builds the delete callback and status listener that every current map gets, creates
     * the notification channel, makes the unnamed startup map and registers all four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        currentFile = "";
        pendingFile = "";
        deleteCallback = new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDeleted(final String key, final String filePath, boolean result) {
                if (result) {
                    broadcastDeleted(key, filePath);
                } else {
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, filePath));
                }
            }
        };
        // Every status change on the current map stamps lastChangeTime and broadcasts
        // STATUS_CHANGE with the status name and the URL under EXTRA_FILE.
        statusListener = new AudioCacheContract.StatusListener() {
            @Override
            public void onStatusChanged(String url, CacheItem.Status status) {
                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(BROADCAST_STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, url);
                localBroadcastManager.sendBroadcast(intent);
                if (externalListener != null)
                    externalListener.onStatusChanged(url, status);
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later post notifications only on a channel, and this channel must exist
        // before getNotificationBuilder's notifications are posted; IMPORTANCE_LOW posts them
        // without sound.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(
                    R.string.audio_manager_notification_channel), importance);
            // Notification.VISIBILITY_SECRET keeps the channel's notifications off the secure lock
            // screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The startup map is not registered in cacheMaps; the first setCurrentFile merges it into
        // the chosen file's map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        currentCache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("quran.tilawatequran.SumeyyeEddeb.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        getUpdaterReceiver();
    }

    /**
     * Receivers go first, so results of the final save, or of anything in flight, are no longer
     * handled here. Then listeners are detached, because the static registry can keep the map
     * after the service is gone and it must not call back into this instance.
     */
    @Override
    public void onDestroy() {
        deleteReceivers();
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning START_NOT_STICKY means the system does not restart the service with a null intent
     * after killing it, which matters because the action is read without a null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentFile; saveFile writes the current map
            // whatever name ends up here.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Loading does not switch files: the loader receiver adopts the result only if the
            // name equals currentFile.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent =
                    intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
}
