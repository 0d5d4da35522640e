package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;

/**
 * Names of the app's top-level screens, as listed in the activity_000_classes array.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * Returns the name of the screen at the given position of activity_000_classes.
     *
     * @param context a context to read the array with.
     * @param index   the position in the array, or -1 when the screen is not listed.
     * @return the simple class name of that screen, or "" when the index is not in the array.
     */
    static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);

        return index >= 0 && index < names.length ? names[index] : "";
    }
}
