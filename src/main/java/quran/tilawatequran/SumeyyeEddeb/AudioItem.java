package quran.tilawatequran.SumeyyeEddeb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file, a remote file, a live stream or a podcast feed.
 * <p>
 * It is Parcelable so it can travel in intents and saved instance state.
 * </p>
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track. The names are the values used in the track types resource arrays.
     */
    public enum Type {
        /** A file in the app's assets, opened as playlist folder + uri. */
        ASSET,
        /** A file fetched over HTTP. */
        REMOTE_FILE,
        /** A live (SHOUTcast) stream fetched over HTTP. */
        LIVE_STREAM,
        /** An RSS feed whose episodes replace it when the playlist is expanded. */
        PODCAST;

        /**
         * Returns whether this type is a live stream.
         *
         * @return {@code true} for {@link #LIVE_STREAM}, else {@code false}.
         */
        public boolean isLiveStream() {
            return (this == LIVE_STREAM);
        }
    }

    /** The title of the track. */
    public String title;
    /** The asset file name, file path or URL of the track. */
    public String uri;
    /** The description of the track. */
    public String description;
    /** The artist of the track. */
    public String artist;
    /** The album of the track. */
    public String album;
    /** The year of the track (for a podcast episode its publication date). */
    public String year;
    /** The publication date as given by the feed, or null. */
    public String pubDate;
    /** The author of the track. */
    public String author;
    /** The publisher of the track. */
    public String publisher;
    /** The duration of the track in seconds, or 0 when unknown. */
    public int duration;
    /** The kind of the track. */
    public Type type;

    /**
     * Creates a track.
     *
     * @param uri         the asset file name, file path or URL of the track.
     * @param title       the title of the track.
     * @param description the description of the track.
     * @param type        the kind of the track.
     */
    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Recreates a track written by {@link #writeToParcel}.
     *
     * @param in the parcel to read from.
     */
    private AudioItem(Parcel in) {
        this.title = in.readString();
        this.uri = in.readString();
        this.description = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.pubDate = in.readString();
        this.author = in.readString();
        this.publisher = in.readString();
        this.duration = in.readInt();
        this.type = Type.valueOf(in.readString());
    }

    /**
     * Returns whether this track is a file in the app's assets.
     *
     * @return {@code true} if the type is {@link Type#ASSET}, else {@code false}.
     */
    public boolean isAsset() {
        return (this.type == Type.ASSET);
    }

    /**
     * Returns whether this track is read without the network: an asset or a file path.
     *
     * @return {@code true} for an asset or a file path, else {@code false}.
     */
    public boolean isLocalFile() {
        return this.isAsset() || ((this.uri != null) && (this.uri.startsWith("/") || this.uri.startsWith("file:")));
    }

    /**
     * Returns whether this track is fetched over the network and can be downloaded to the cache.
     *
     * @return {@code true} for a remote track that is not a live stream, else {@code false}.
     */
    public boolean isCacheable() {
        return !this.isLocalFile() && !this.type.isLiveStream();
    }

    /**
     * Returns whether the uri is worth showing or sharing: a network address, not a local name.
     *
     * @return {@code true} if this track is not a local file, else {@code false}.
     */
    public boolean isUriVisible() {
        return !this.isLocalFile();
    }

    /**
     * Returns whether the specified item is the same track as this one (same uri and title).
     *
     * @param other the item to compare with, may be null.
     * @return {@code true} if both describe the same track, else {@code false}.
     */
    public boolean isSameAs(AudioItem other) {
        return (other != null) && TextUtils.equals(this.uri, other.uri) && TextUtils.equals(this.title, other.title);
    }

    /**
     * Returns whether two items are the same track; two nulls count as the same.
     *
     * @param a the first item, may be null.
     * @param b the second item, may be null.
     * @return {@code true} if both are null or the same track, else {@code false}.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.isSameAs(b);
    }

    /**
     * Returns an item that stands for no track: it is the same as no real track.
     *
     * @return a new empty item.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.REMOTE_FILE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.title);
        out.writeString(this.uri);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.year);
        out.writeString(this.pubDate);
        out.writeString(this.author);
        out.writeString(this.publisher);
        out.writeInt(this.duration);
        out.writeString(this.type.name());
    }

    /**
     * Creates items from parcels.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
