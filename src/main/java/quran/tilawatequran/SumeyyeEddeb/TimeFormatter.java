package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Turns times and byte counts into the texts that the player screens show.
 */
public final class TimeFormatter {
    /**
     * Only static methods: no instances.
     */
    private TimeFormatter() {
    }

    /**
     * Formats a playback position or length, for example 75000 as "1:15" and 3723000 as
     * "1:02:03". The hours appear only from one hour on.
     *
     * @param millis the time in milliseconds.
     * @return the time as "m:ss" or "h:mm:ss".
     */
    public static String formatTime(int millis) {
        return TimeFormatter.format(millis / 1000L);
    }

    /**
     * Formats a length given in seconds, such as an episode's duration, like {@link #formatTime}.
     *
     * @param seconds the time in seconds.
     * @return the time as "m:ss" or "h:mm:ss".
     */
    public static String formatDuration(int seconds) {
        return TimeFormatter.format(seconds);
    }

    /**
     * Formats the progress of a download of known size, for example "1.2 MB" of "3.4 MB".
     *
     * @param context the context whose locale formats the sizes.
     * @param bytes   the number of bytes downloaded.
     * @param total   the size of the file in bytes.
     * @param format  a format with two string arguments: the bytes downloaded and the size.
     * @return the formatted progress text.
     */
    public static String formatProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    /**
     * Formats the progress of a download of unknown size, for example "1.2 MB".
     *
     * @param context the context whose locale formats the size.
     * @param bytes   the number of bytes downloaded.
     * @param format  a format with one string argument: the bytes downloaded.
     * @return the formatted progress text.
     */
    public static String formatProgress(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Converts a byte count to whole kilobytes (1024 bytes), small enough for a ProgressBar.
     *
     * @param bytes the number of bytes.
     * @return the number of whole kilobytes.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024L);
    }

    /**
     * Formats a number of seconds as "m:ss", or as "h:mm:ss" from one hour on.
     */
    private static String format(long totalSeconds) {
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;

        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        else {
            return String.format(Locale.US, "%d:%02d", minutes, seconds);
        }
    }
}
