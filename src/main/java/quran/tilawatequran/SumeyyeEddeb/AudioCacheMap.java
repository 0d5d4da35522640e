package quran.tilawatequran.SumeyyeEddeb;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: maps each URL to its {@link CacheItem}, oldest entry first.
 * <p>
 * The map is read and changed from the main thread and from the services' worker threads, so
 * every access holds its lock. It is written to and read from a file with Java serialization by
 * {@link AudioCacheSaver} and {@link AudioCacheLoader}; the listener and callback are not saved.
 * </p>
 */
public class AudioCacheMap implements Serializable {
    /**
     * @param capacity       the number of entries above which the oldest entries that are not
     *                       downloaded are dropped.
     * @param deleteCallback told of the files deleted with dropped entries, or null.
     */
    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Returns the entry of a URL.
     *
     * @param url the URL.
     * @return the entry itself, or {@link CacheItem#empty()} when the URL has none.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = this.items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * @param url the URL.
     * @return the saved playback position in milliseconds, or -1 when none is known.
     */
    public synchronized int getProgress(String url) {
        return this.getItem(url).progress;
    }

    /**
     * @param url the URL.
     * @return the state of the URL's entry, NONE when it has none.
     */
    public synchronized CacheItem.Status getStatus(String url) {
        return this.getItem(url).status;
    }

    /**
     * Sets the state of a URL, adding an entry when it has none. The status listener is told when
     * the state changes.
     *
     * @param url    the URL.
     * @param status the new state.
     */
    public synchronized void setStatus(String url, CacheItem.Status status) {
        CacheItem item = this.obtainItem(url);
        if (item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Sets the saved playback position and the state of a URL at once.
     *
     * @param url      the URL.
     * @param progress the position in milliseconds.
     * @param status   the new state.
     */
    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
        this.setProgress(url, progress);
        this.setStatus(url, status);
    }

    /**
     * Saves the playback position of a URL, adding an entry when it has none.
     *
     * @param url      the URL.
     * @param progress the position in milliseconds.
     */
    public synchronized void setProgress(String url, int progress) {
        this.obtainItem(url).progress = progress;
    }

    /**
     * Marks the copy of a URL as a complete, kept download or not, adding an entry when it has
     * none.
     *
     * @param url        the URL.
     * @param downloaded whether the file at the entry's path is kept.
     */
    public synchronized void setDownloaded(String url, boolean downloaded) {
        this.obtainItem(url).downloaded = downloaded;
    }

    /**
     * @param url the URL.
     * @return whether the URL has a complete, kept download.
     */
    public synchronized boolean isDownloaded(String url) {
        return this.getItem(url).downloaded;
    }

    /**
     * @param url the URL.
     * @return the path of the URL's copy, or "" when none was assigned.
     */
    public synchronized String getPath(String url) {
        return this.getItem(url).path;
    }

    /**
     * Assigns the path of the copy of a URL, adding an entry when it has none.
     *
     * @param url  the URL.
     * @param path the absolute path of the file.
     */
    public synchronized void setPath(String url, String path) {
        this.obtainItem(url).path = path;
    }

    /**
     * Makes a path for a new copy of a URL: a number not used before in {@link #getDirectory()}
     * followed by the extension of the URL's last segment, for example ".../audio/12.mp3".
     *
     * @param url the URL to be downloaded.
     * @return the absolute path of a file that does not exist yet.
     */
    public synchronized String newPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        File file;
        do {
            file = new File(this.getDirectory(), ++this.lastFileNumber + extension);
        }
        while (file.exists());
        return file.getPath();
    }

    /**
     * @return the folder of the downloaded copies: "audio" in the app's external files folder.
     */
    public String getDirectory() {
        return new File(StorageUtils.getApplicationContext().getExternalFilesDir(null), "audio").getPath();
    }

    /**
     * @param url the URL.
     * @return whether the URL has an entry.
     */
    public synchronized boolean contains(String url) {
        return this.items.containsKey(url);
    }

    /**
     * @param url the URL.
     * @return the text shown to the user for the state of the URL's entry.
     */
    public String getLabel(String url) {
        return this.getStatus(url).getLabel(StorageUtils.getApplicationContext());
    }

    /**
     * Copies every entry of another map into this one; an entry of the other map replaces this
     * map's entry for the same URL.
     *
     * @param other the map whose entries are taken.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        int otherLastFileNumber;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
            otherLastFileNumber = other.lastFileNumber;
        }
        synchronized (this) {
            this.items.putAll(otherItems);
            this.lastFileNumber = Math.max(this.lastFileNumber, otherLastFileNumber);
            this.dropOldest();
        }
    }

    /**
     * Returns the entry of a URL, adding an empty one when it has none.
     *
     * @param url the URL.
     * @return the entry kept in this map.
     */
    private CacheItem obtainItem(String url) {
        CacheItem item = this.items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            this.items.put(url, item);
            this.dropOldest();
        }
        return item;
    }

    /**
     * While the map holds more entries than its capacity, drops the oldest entry that is not a
     * kept download and deletes the file it may have left behind.
     */
    private void dropOldest() {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        while (this.items.size() > this.capacity && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().downloaded) {
                iterator.remove();
                final String path = entry.getValue().path;
                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                        @Override
                        public void onFinished(boolean result) {
                            if (AudioCacheMap.this.deleteCallback != null) {
                                AudioCacheMap.this.deleteCallback.onDeleted(entry.getKey(), path, result);
                            }
                        }
                    }).execute(path);
                }
            }
        }
    }

    /**
     * Serializes the map while holding its lock, so no other thread changes it halfway.
     *
     * @param out the stream written to.
     * @throws IOException if writing fails.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /**
     * Told of the files that the map deletes.
     */
    public interface DeleteCallback {
        /**
         * Called on the main thread after a file was deleted or could not be.
         *
         * @param key      the URL whose entry was dropped.
         * @param filePath the path of the file.
         * @param result   whether the file was deleted.
         */
        void onDeleted(String key, String filePath, boolean result);
    }

    /**
     * A map that stands for none.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    private static final long serialVersionUID = 1L;
    /**
     * Told of every change of an entry's state; set by the service that owns the map.
     */
    public transient AudioCacheContract.StatusListener statusListener;
    /**
     * Told of the files deleted with dropped entries; set by the service that owns the map.
     */
    public transient DeleteCallback deleteCallback;
    /**
     * The number of entries above which old entries are dropped.
     */
    private final int capacity;
    /**
     * The entries by URL, in the order they were added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * The number used in the last name made by {@link #newPath(String)}.
     */
    private int lastFileNumber;
}
