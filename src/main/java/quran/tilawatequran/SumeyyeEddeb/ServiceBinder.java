package quran.tilawatequran.SumeyyeEddeb;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder after the service has gone does not keep the service in memory.
 *
 * @param <T> the class of the service.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Creates the binder of a service.
     *
     * @param service the service that clients bind to.
     */
    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }

    /**
     * The bound service. get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceReference;
}
