package quran.tilawatequran.SumeyyeEddeb;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a track on a web server, for the track info dialog.
 * <p>
 * A file has no stream status, and the dialog shows none of a file's tags (its artist, album
 * and year sections stay hidden), so the result is always {@link StreamInfo#empty()}: the dialog
 * then shows the track's own title and description.
 * </p>
 */
public class RemoteMetadataTask extends InfoTask<String> {
    /**
     * @param callback receives the result once the file has been read.
     */
    public RemoteMetadataTask(InfoTask.Callback callback) {
        super(callback);
    }

    /**
     * Opens the URL with a MediaMetadataRetriever, which reads the file over the network, then
     * closes the retriever.
     *
     * @param urls the http URL of the track; only the first one is read.
     * @return {@link StreamInfo#empty()}.
     */
    @Override
    protected StreamInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Only the overload with request headers accepts an http URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        }
        catch (RuntimeException e) {
            // A file the retriever cannot reach or read has no metadata.
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
        return StreamInfo.empty();
    }
}
