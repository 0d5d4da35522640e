package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode.
 * <p>
 * Playlists are made by a {@link PlaylistBuilder} and written to and read from files by a
 * {@link PlaylistStore}.
 * </p>
 */
public class Playlist {
    /**
     * The order in which the tracks are played.
     */
    public enum PlayOrder {
        /** In the order of the list. */
        SEQUENTIAL,
        /** In the order of {@link #shuffled}. */
        SHUFFLE
    }

    /**
     * What happens at the ends of the list.
     */
    public enum RepeatMode {
        /** Playback stops after the last track. */
        OFF,
        /** The current track is played again when it ends. */
        ONE_TRACK,
        /** The list starts again after the last track. */
        ALL_TRACKS
    }

    /**
     * How a playlist was made.
     */
    public enum PlaylistType {
        /** Made by the app from its resources. */
        AUTOMATIC,
        /** Put together by hand. */
        MANUAL
    }

    /**
     * Why the playlist moves on to another track.
     */
    public enum AdvanceMode {
        /** The user asked for the next track: it moves on even when repeating one track. */
        MANUAL,
        /** The current track ended: when repeating one track it stays on it. */
        AUTOMATIC
    }

    /** The unique identifier of this playlist. */
    public String id;
    /** The title of this playlist. */
    public String title;
    /** The description of this playlist. */
    public String description;
    /** Whether the tracks of this playlist are streamed. */
    public boolean streaming;
    /** The uri of the album art of this playlist. */
    public String albumArtUri;
    /** The artist of this playlist. */
    public String artist;
    /** The assets folder of the asset tracks; "" is the assets root. */
    public String folder = "";
    /** How this playlist was made. */
    public PlaylistType type = PlaylistType.AUTOMATIC;
    /** The tracks. */
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the track indexes, walked in {@link PlayOrder#SHUFFLE} order, or null. */
    public List<Integer> shuffled;
    /** The play order. */
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    /** The repeat mode. */
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The playback state of the player while it plays this playlist. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /** The name of the screen class that shows this playlist's tracks, or null. */
    public String className;
    /** The part of {@link #className} shared by the screens of the same feature; never null. */
    public String classNamePart = "";

    /**
     * Returns the number of tracks.
     *
     * @return the number of tracks.
     */
    public int size() {
        return this.items.size();
    }

    /**
     * Returns the track at the specified index.
     *
     * @param index the index of the track.
     * @return the track, or null if the index is not valid.
     */
    public AudioItem getItem(int index) {
        return this.isValidIndex(index) ? this.items.get(index) : null;
    }

    /**
     * Returns the uri of the track at the specified index.
     *
     * @param index the index of the track.
     * @return the uri, or null if the index is not valid.
     */
    public String getUri(int index) {
        AudioItem item = this.getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * Returns the index of the current track.
     *
     * @return the index of the current track, or -1 if there is none.
     */
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * Makes the track at the specified index the current track.
     *
     * @param index the index of the track.
     */
    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    /**
     * Returns the current track.
     *
     * @return the current track, or null if there is none.
     */
    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /**
     * Returns whether the specified index is that of a track.
     *
     * @param index the index to check.
     * @return {@code true} if 0 &lt;= index &lt; size, else {@code false}.
     */
    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < this.items.size());
    }

    /**
     * Returns whether the specified index is that of the current track.
     *
     * @param index the index to check.
     * @return {@code true} if the index is valid and current, else {@code false}.
     */
    public boolean isCurrent(int index) {
        return this.isValidIndex(index) && (index == this.currentIndex);
    }

    /**
     * Returns the index of the first track with the specified uri.
     *
     * @param uri the uri to look for.
     * @return the index, or -1 if no track has that uri.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            if (TextUtils.equals(uri, this.items.get(i).uri)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index of the first track that is the same as the specified one.
     *
     * @param item the track to look for.
     * @return the index, or -1 if no track is the same.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns whether the specified playlist has the same identifier as this one.
     *
     * @param other the playlist to compare with, may be null.
     * @return {@code true} if both have the same id, else {@code false}.
     */
    public boolean isSameAs(Playlist other) {
        return (other != null) && TextUtils.equals(this.id, other.id);
    }

    /**
     * Returns whether the specified object is a playlist with the same id, the same tracks in the
     * same order and the same current index, so that one can stand for the other.
     *
     * @param object the object to compare with, may be null.
     * @return {@code true} if it matches this playlist, else {@code false}.
     */
    public boolean matches(Object object) {
        if (!(object instanceof Playlist)) {
            return false;
        }

        Playlist other = (Playlist) object;

        if (!this.isSameAs(other) || (this.currentIndex != other.currentIndex) || (this.size() != other.size())) {
            return false;
        }

        for (int i = 0; i < this.items.size(); i++) {
            if (!this.items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Moves to the next track following the play order and the repeat mode.
     *
     * @param mode why the playlist moves on.
     * @return {@code true} if there is a track to play now, {@code false} if the end of the list
     * was reached (the current index is then unchanged).
     */
    public boolean advance(AdvanceMode mode) {
        if ((mode == AdvanceMode.AUTOMATIC) && (this.repeatMode == RepeatMode.ONE_TRACK) && this.isValidIndex(this.currentIndex)) {
            return true;
        }

        return this.moveBy(1);
    }

    /**
     * Moves to the previous track following the play order and the repeat mode.
     *
     * @return {@code true} if there is a track to play now, {@code false} if the start of the list
     * was reached (the current index is then unchanged).
     */
    public boolean previous() {
        return this.moveBy(-1);
    }

    /**
     * Makes a new random order of all tracks in {@link #shuffled}, starting with the current
     * track so that every other track follows it once.
     */
    public void shuffle() {
        this.shuffled = new ArrayList<>();

        for (int i = 0; i < this.items.size(); i++) {
            this.shuffled.add(i);
        }

        Collections.shuffle(this.shuffled);

        if (this.isValidIndex(this.currentIndex)) {
            Collections.swap(this.shuffled, this.shuffled.indexOf(this.currentIndex), 0);
        }
    }

    /**
     * Moves the current index by one step in the play order, wrapping at the ends only when all
     * tracks repeat.
     *
     * @param step 1 for the next track, -1 for the previous one.
     * @return {@code true} if the index moved, else {@code false}.
     */
    private boolean moveBy(int step) {
        int size = this.items.size();
        boolean shuffle = (this.playOrder == PlayOrder.SHUFFLE);

        if (shuffle && ((this.shuffled == null) || (this.shuffled.size() != size))) {
            this.shuffle();
        }

        int position = (shuffle ? this.shuffled.indexOf(this.currentIndex) : this.currentIndex) + step;

        if ((position < 0) || (position >= size)) {
            if ((this.repeatMode != RepeatMode.ALL_TRACKS) || (size == 0)) {
                return false;
            }

            position = (position + size) % size;
        }

        this.currentIndex = shuffle ? this.shuffled.get(position) : position;
        return true;
    }

    /**
     * Returns whether the track resources name a podcast feed, so the playlist must be expanded
     * (the feeds read) before it can be shown.
     *
     * @param context  this application's context.
     * @param typesRes the resource ID of the track types array.
     * @param filesRes the resource ID of the track files array.
     * @return {@code true} if a track of type {@link AudioItem.Type#PODCAST} has a file, else
     * {@code false}.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);

        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.Type.PODCAST.name().equals(types[i]) && (files[i].length() > 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Makes sure the Playlist class and its nested types are loaded and initialised before
     * playlists from different owners are compared. Calling any static method of a class makes
     * the virtual machine load and initialise it, so nothing else is needed here.
     */
    public static void ensureLoaded() {
    }

    /**
     * Returns the part of a screen class name shared by that screen and its detail screens: the
     * simple name up to the first underscore ("...Podcast34961_Episode" gives "Podcast34961").
     *
     * @param className the full class name, may be null.
     * @return the shared part, or "" for a null class name.
     */
    static String classNamePartOf(String className) {
        if (className == null) {
            return "";
        }

        String simpleName = className.substring(className.lastIndexOf('.') + 1);
        int underscore = simpleName.indexOf('_');
        return (underscore < 0) ? simpleName : simpleName.substring(0, underscore);
    }

    /**
     * The index of the current track, or -1 if there is none.
     */
    private int currentIndex = -1;

    /**
     * Makes playlists, from resource arrays or by expanding podcast feeds into their episodes.
     */
    public static class PlaylistBuilder {
        /** The unique identifier of the playlist. */
        public String id;
        /** The title of the playlist. */
        public String title;
        /** The description of the playlist. */
        public String description;
        /** Whether the tracks are streamed. */
        public boolean streaming;
        /** The uri of the album art. */
        public String albumArtUri;
        /** The artist. */
        public String artist;
        /** The assets folder of the asset tracks; "" is the assets root. */
        public String folder = "";
        /** The name of the screen class that shows the tracks. */
        public String className;
        /** How the playlist is made. */
        public PlaylistType type = PlaylistType.AUTOMATIC;
        /** The play order. */
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        /** The repeat mode. */
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Creates a builder whose playlist takes its title from the screen that makes it.
         *
         * @param context the screen (or other context) making the playlist.
         */
        public PlaylistBuilder(Context context) {
            this.title = (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : "";
        }

        /**
         * Creates a builder with the specified identifier and title.
         *
         * @param id    the unique identifier of the playlist.
         * @param title the title of the playlist.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds the tracks named by four parallel resource arrays, as they are: no feed is read.
         *
         * @param context         this application's context.
         * @param filesRes        the resource ID of the track files array.
         * @param titlesRes       the resource ID of the track titles array.
         * @param descriptionsRes the resource ID of the track descriptions array.
         * @param typesRes        the resource ID of the track types array.
         * @return this builder.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);

            for (int i = 0; i < files.length; i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(types[i])));
            }

            return this;
        }

        /**
         * Adds the tracks of four parallel arrays. A podcast feed is read over HTTP and replaced
         * by its episodes. A feed that cannot be read leaves this builder failed, and
         * {@link #build()} then returns null. Cancellation is checked between tracks and between
         * the parts of a feed.
         *
         * @param files        the asset names or URLs.
         * @param titles       the titles.
         * @param descriptions the descriptions.
         * @param types        the {@link AudioItem.Type} names.
         * @return this builder.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (this.state == PlaylistStore.State.PENDING) {
                this.state = PlaylistStore.State.RUNNING;
            }

            for (int i = 0; (i < files.length) && !this.isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);

                if (type == AudioItem.Type.PODCAST) {
                    try {
                        this.addEpisodes(files[i]);
                    }
                    catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        this.state = PlaylistStore.State.FAILED;
                        return this;
                    }
                }
                else {
                    this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }

            if (this.state == PlaylistStore.State.RUNNING) {
                this.state = PlaylistStore.State.DONE;
            }

            return this;
        }

        /**
         * Reads an RSS feed and adds each of its items that has an enclosure as a remote file.
         *
         * @param feedUrl the URL of the feed.
         * @throws IOException            if the feed cannot be fetched.
         * @throws XmlPullParserException if the feed is not well-formed XML.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in, null);
                AudioItem episode = null;

                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !this.isCancelled(); event = parser.next()) {
                    String name = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        // Plain RSS elements have no namespace; author and duration are also
                        // taken from the itunes namespace.
                        boolean plain = "".equals(parser.getNamespace());

                        if ("item".equals(name)) {
                            episode = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                        }
                        else if (episode == null) {
                            continue;
                        }
                        else if (plain && "enclosure".equals(name)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        }
                        else if (plain && "title".equals(name)) {
                            episode.title = parser.nextText();
                        }
                        else if (plain && "description".equals(name)) {
                            episode.description = parser.nextText();
                        }
                        else if (plain && "pubDate".equals(name)) {
                            episode.pubDate = parser.nextText();
                            // The podcast screen shows the year as a date, so it gets the date
                            // only when it can be parsed.
                            episode.year = (DateParser.parse(episode.pubDate) != null) ? episode.pubDate : null;
                        }
                        else if ("author".equals(name)) {
                            episode.author = parser.nextText();
                            episode.artist = episode.author;
                        }
                        else if ("duration".equals(name)) {
                            episode.duration = parseDuration(parser.nextText());
                        }
                    }
                    else if ((event == XmlPullParser.END_TAG) && "item".equals(name) && (episode != null)) {
                        if (episode.uri != null) {
                            this.items.add(episode);
                        }

                        episode = null;
                    }
                }
            }
            finally {
                connection.disconnect();
            }
        }

        /**
         * Builds the playlist. Its first track is current, or none when it is empty.
         *
         * @return the new playlist, or null if building failed or was cancelled.
         */
        public Playlist build() {
            if ((this.state == PlaylistStore.State.FAILED) || (this.state == PlaylistStore.State.CANCELLED)) {
                return null;
            }

            Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.title = this.title;
            playlist.description = this.description;
            playlist.streaming = this.streaming;
            playlist.albumArtUri = this.albumArtUri;
            playlist.artist = this.artist;
            playlist.folder = this.folder;
            playlist.className = this.className;
            playlist.classNamePart = classNamePartOf(this.className);
            playlist.type = this.type;
            playlist.playOrder = this.playOrder;
            playlist.repeatMode = this.repeatMode;
            playlist.items = new ArrayList<>(this.items);
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Returns whether adding tracks has not started yet.
         *
         * @return {@code true} if pending, else {@code false}.
         */
        public boolean isPending() {
            return (this.state == PlaylistStore.State.PENDING);
        }

        /**
         * Returns whether tracks are being added.
         *
         * @return {@code true} if running, else {@code false}.
         */
        public boolean isRunning() {
            return (this.state == PlaylistStore.State.RUNNING);
        }

        /**
         * Returns whether this builder was cancelled.
         *
         * @return {@code true} if cancelled, else {@code false}.
         */
        public boolean isCancelled() {
            return (this.state == PlaylistStore.State.CANCELLED);
        }

        /**
         * Cancels adding tracks; may be called from another thread.
         */
        public void cancel() {
            this.state = PlaylistStore.State.CANCELLED;
        }

        /**
         * Converts an itunes:duration (hh:mm:ss, mm:ss or seconds) to seconds.
         *
         * @param text the duration text.
         * @return the number of seconds, or 0 if the text is not a duration.
         */
        private static int parseDuration(String text) {
            int seconds = 0;

            try {
                for (String part : text.trim().split(":")) {
                    seconds = (seconds * 60) + Integer.parseInt(part);
                }
            }
            catch (NumberFormatException nfe) {
                seconds = 0;
            }

            return seconds;
        }

        /**
         * The tracks added so far.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() is called from another thread than addTracks().
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;
        private static final int TIMEOUT_MILLIS = 30000;
    }

    /**
     * Writes a playlist to a JSON file in the app's files directory and reads it back.
     */
    public static class PlaylistStore {
        /**
         * The progress of a save or load.
         */
        public enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * The progress of the last save or load; set to CANCELLED from another thread to stop a
         * load between tracks.
         */
        public volatile State state = State.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch; written by save, read by
         * load.
         */
        public long timestamp;

        /**
         * Creates a store to load a playlist into.
         */
        public PlaylistStore() {
        }

        /**
         * Creates a store to save the specified playlist.
         *
         * @param playlist the playlist to save.
         */
        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Writes the playlist to a file in the app's files directory.
         *
         * @param context  this application's context.
         * @param filename the name of the file.
         * @throws IOException if the file cannot be written.
         */
        public void save(Context context, String filename) throws IOException {
            this.state = State.RUNNING;

            try {
                Playlist playlist = this.playlist;
                this.timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", this.timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("streaming", playlist.streaming);
                json.put("albumArtUri", playlist.albumArtUri);
                json.put("artist", playlist.artist);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("type", playlist.type.name());
                json.put("playOrder", playlist.playOrder.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("state", playlist.state.name());
                json.put("currentIndex", playlist.currentIndex);

                if (playlist.shuffled != null) {
                    json.put("shuffled", new JSONArray(playlist.shuffled));
                }

                JSONArray items = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("title", item.title);
                    itemJson.put("uri", item.uri);
                    itemJson.put("description", item.description);
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("year", item.year);
                    itemJson.put("pubDate", item.pubDate);
                    itemJson.put("author", item.author);
                    itemJson.put("publisher", item.publisher);
                    itemJson.put("duration", item.duration);
                    itemJson.put("type", item.type.name());
                    items.put(itemJson);
                }

                json.put("items", items);

                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);

                try {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                finally {
                    out.close();
                }

                if (this.state == State.RUNNING) {
                    this.state = State.DONE;
                }
            }
            catch (JSONException je) {
                throw new IOException(je);
            }
            finally {
                if (this.state == State.RUNNING) {
                    this.state = State.FAILED;
                }
            }
        }

        /**
         * Reads a playlist from a file in the app's files directory. A cancelled load stops
         * between tracks and keeps no playlist.
         *
         * @param context  this application's context.
         * @param filename the name of the file.
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException                   if the file cannot be read or is broken.
         */
        public void load(Context context, String filename) throws IOException {
            this.state = State.RUNNING;

            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try {
                    byte[] buffer = new byte[8192];

                    for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                }
                finally {
                    in.close();
                }

                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist playlist = new Playlist();
                this.timestamp = json.getLong("timestamp");
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.streaming = json.getBoolean("streaming");
                playlist.albumArtUri = json.optString("albumArtUri", null);
                playlist.artist = json.optString("artist", null);
                playlist.folder = json.optString("folder", "");
                playlist.className = json.optString("className", null);
                playlist.classNamePart = classNamePartOf(playlist.className);
                playlist.type = PlaylistType.valueOf(json.getString("type"));
                playlist.playOrder = PlayOrder.valueOf(json.getString("playOrder"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray shuffled = json.optJSONArray("shuffled");

                if (shuffled != null) {
                    playlist.shuffled = new ArrayList<>();

                    for (int i = 0; i < shuffled.length(); i++) {
                        playlist.shuffled.add(shuffled.getInt(i));
                    }
                }

                JSONArray items = json.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    if (this.isCancelled()) {
                        return;
                    }

                    JSONObject itemJson = items.getJSONObject(i);
                    AudioItem item = new AudioItem(itemJson.optString("uri", null), itemJson.optString("title", null),
                            itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
                    item.artist = itemJson.optString("artist", null);
                    item.album = itemJson.optString("album", null);
                    item.year = itemJson.optString("year", null);
                    item.pubDate = itemJson.optString("pubDate", null);
                    item.author = itemJson.optString("author", null);
                    item.publisher = itemJson.optString("publisher", null);
                    item.duration = itemJson.getInt("duration");
                    playlist.items.add(item);
                }

                this.playlist = playlist;

                if (this.state == State.RUNNING) {
                    this.state = State.DONE;
                }
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
            finally {
                if (this.state == State.RUNNING) {
                    this.state = State.FAILED;
                }
            }
        }

        /**
         * Returns the playlist that was loaded (or is to be saved).
         *
         * @param context this application's context.
         * @return the playlist, or null if none was loaded.
         */
        public Playlist readPlaylist(Context context) {
            return this.playlist;
        }

        /**
         * Returns whether no save or load has started.
         *
         * @return {@code true} if pending, else {@code false}.
         */
        public boolean isPending() {
            return (this.state == State.PENDING);
        }

        /**
         * Returns whether a save or load is running.
         *
         * @return {@code true} if running, else {@code false}.
         */
        public boolean isRunning() {
            return (this.state == State.RUNNING);
        }

        /**
         * Returns whether the save or load was cancelled.
         *
         * @return {@code true} if cancelled, else {@code false}.
         */
        public boolean isCancelled() {
            return (this.state == State.CANCELLED);
        }

        /**
         * Returns whether the save or load failed.
         *
         * @return {@code true} if failed, else {@code false}.
         */
        public boolean hasFailed() {
            return (this.state == State.FAILED);
        }

        /**
         * The playlist to save, or the one loaded.
         */
        private Playlist playlist;
    }
}
