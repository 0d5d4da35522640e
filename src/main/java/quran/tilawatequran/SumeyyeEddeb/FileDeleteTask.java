package quran.tilawatequran.SumeyyeEddeb;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result of the deletion.
     */
    private final TaskCallback callback;

    /**
     * @param callback receives the result once the file is deleted or could not be.
     */
    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the file.
     *
     * @param paths the absolute path of the file, as the only element.
     * @return whether the file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    /**
     * Hands the result to the callback.
     *
     * @param result whether the file was deleted.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        this.callback.onFinished(result);
    }

    /**
     * Implemented by those who wait for a FileDeleteTask.
     */
    public interface TaskCallback {
        /**
         * Called on the main thread when the task has finished.
         *
         * @param result whether the file was deleted.
         */
        void onFinished(boolean result);
    }
}
