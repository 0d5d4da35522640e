package quran.tilawatequran.SumeyyeEddeb;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Static questions about the device's network connection, answered by the ConnectivityManager.
 */
public final class NetworkState {
    /**
     * Returns whether the device has a network connection at the moment.
     *
     * @return {@code true} if the active network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = NetworkState.getConnectivityManager().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns whether downloads may run now: the device is connected, and Data Saver does not
     * keep this app off the active network because that network is metered.
     *
     * @return {@code true} if a queued download may start.
     */
    public static boolean isDownloadAllowed() {
        ConnectivityManager connectivityManager = NetworkState.getConnectivityManager();
        if (!NetworkState.isConnected()) {
            return false;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && connectivityManager.isActiveNetworkMetered()) {
            return connectivityManager.getRestrictBackgroundStatus()
                    != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        }
        return true;
    }

    /**
     * @return the system's connectivity service.
     */
    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) StorageUtils.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private NetworkState() {
    }
}
