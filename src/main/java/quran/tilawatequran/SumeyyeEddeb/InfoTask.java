package quran.tilawatequran.SumeyyeEddeb;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch the information shown in the track info dialog.
 * <p>
 * The result is handed to a {@link Callback} on the main thread. A cancelled task never calls
 * it, because AsyncTask runs onCancelled instead of onPostExecute.
 * </p>
 *
 * @param <Params> the type of the source the task reads, such as a URL or a file descriptor.
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {
    /**
     * Receives the result of the task.
     */
    private final Callback callback;

    /**
     * @param callback receives the result once the task has finished.
     */
    protected InfoTask(Callback callback) {
        this.callback = callback;
    }

    /**
     * Runs on the main thread with the result of doInBackground.
     *
     * @param info the information read, or {@link StreamInfo#empty()} when there is none.
     */
    @Override
    protected void onPostExecute(StreamInfo info) {
        this.callback.onInfoAvailable(info);
    }

    /**
     * Implemented by the screens that wait for the result of an InfoTask.
     */
    public interface Callback {
        /**
         * Called on the main thread when the task has finished.
         *
         * @param info the information read, or {@link StreamInfo#empty()} when there is none.
         */
        void onInfoAvailable(StreamInfo info);
    }
}
