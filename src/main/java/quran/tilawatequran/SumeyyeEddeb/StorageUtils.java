package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.os.Environment;

/**
 * Static helpers about where the app can store its downloads.
 */
public final class StorageUtils {
    /**
     * Returns whether the shared (external) storage is mounted with read and write access, which
     * the downloaded copies need.
     *
     * @return {@code true} if files can be written to external storage.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the application's context for the static helpers whose callers hand them none
     * ({@link NetworkState}, {@link AudioCacheMap}). It is the Application object of this
     * process, which the framework's ActivityThread holds once the process is running.
     *
     * @return the application context.
     */
    static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StorageUtils() {
    }
}
