package quran.tilawatequran.SumeyyeEddeb;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a track stored in the app's assets, for the track info dialog.
 * <p>
 * A file has no stream status, and the dialog shows none of a file's tags (its artist, album
 * and year sections stay hidden), so the result is always {@link StreamInfo#empty()}: the dialog
 * then shows the track's own title and description.
 * </p>
 */
public class LocalMetadataTask extends InfoTask<AssetFileDescriptor> {
    /**
     * @param callback receives the result once the file has been read.
     */
    public LocalMetadataTask(InfoTask.Callback callback) {
        super(callback);
    }

    /**
     * Opens the asset with a MediaMetadataRetriever, then closes the retriever and the
     * descriptor, which this task owns.
     *
     * @param files the descriptor of the asset; only the first one is read.
     * @return {@link StreamInfo#empty()}.
     */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
        }
        catch (RuntimeException e) {
            // A file the retriever cannot read has no metadata.
        }
        finally {
            try {
                retriever.release();
                files[0].close();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
        return StreamInfo.empty();
    }
}
