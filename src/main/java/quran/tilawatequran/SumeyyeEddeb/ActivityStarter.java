package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts one activity when run, so the start can be handed to code that decides when it happens,
 * such as the ad service after an interstitial.
 */
public class ActivityStarter implements Runnable {
    /**
     * @param activity the activity that starts the intent.
     * @param intent   the intent of the activity to start.
     */
    public ActivityStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    /**
     * Starts the intent from the activity.
     */
    @Override
    public void run() {
        this.activity.startActivity(this.intent);
    }

    private final Activity activity;
    private final Intent intent;
}
