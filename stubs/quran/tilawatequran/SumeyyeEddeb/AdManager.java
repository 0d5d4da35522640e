package quran.tilawatequran.SumeyyeEddeb;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this app's source. It shows no ads: content
 * ads leave their layout untouched and an interstitial lets its follow-up run at once.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a content ad into the layout. The stand-in leaves the layout as it is.
     *
     * @param activity the screen showing the ad.
     * @param layout   the layout meant to hold the ad, possibly null.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would show an interstitial ad and run the starter when it closes. With no ad, the starter
     * runs at once.
     *
     * @param activity the screen showing the ad.
     * @param starter  the activity start that follows the ad.
     */
    public static void showInterstitial(Activity activity, ActivityStarter starter) {
        starter.run();
    }

    /**
     * Would refresh the ads when a screen comes back to the front. The stand-in does nothing.
     */
    public static void onActivityRestart() {
    }
}
