package quran.tilawatequran.SumeyyeEddeb;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part under Robolectric, which runs no service by itself: it creates the services
 * the app binds to and hands their binders to the bindings, delivers every started intent to its
 * service, runs AsyncTasks in order, gives MediaPlayer a duration for any source, and answers the
 * app's HTTP requests from a server on this machine (through the JVM's http proxy settings).
 * It names none of the app's classes: the services come from the manifest.
 */
public final class Host {
    /** Duration in ms that MediaPlayer reports for every data source. */
    public static final int TRACK_MILLIS = 10000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    /** Served bodies by URL; a missing URL answers 404. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Content types by URL, "audio/mpeg" when absent. */
    public final Map<String, String> types = new HashMap<>();
    /** Number of requests each URL received. */
    public final Map<String, Integer> hits = new HashMap<>();
    private HttpServer server;

    public Host() throws Exception {
        // The support library's broadcast manager is a static that outlives a test: screens that
        // an earlier test left running would still receive this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindByComponent();
        PackageManager pm = app.getPackageManager();
        ServiceInfo[] declared = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            Class<?> type = Class.forName(info.name);
            if (IntentService.class.isAssignableFrom(type)) {
                continue;
            }
            ComponentName name = new ComponentName(app, info.name);
            IBinder binder = service(name).get().onBind(new Intent().setComponent(name));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
                bound.add(info.name);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            byte[] body = files.get(url);
            hits.merge(url, 1, Integer::sum);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                exchange.getResponseHeaders().add("Content-Type", types.getOrDefault(url, "audio/mpeg"));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Robolectric answers a bind by the whole intent (action, extras aside); a device answers by the
     * component. This makes every bind to a component reach the binder registered for it.
     */
    @SuppressWarnings("unchecked")
    private static void bindByComponent() throws ReflectiveOperationException {
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
        field.setAccessible(true);
        Map<Intent.FilterComparison, Object> byIntent = (Map<Intent.FilterComparison, Object>) field.get(instrumentation);
        Map<Intent.FilterComparison, Object> byComponent = new HashMap<Intent.FilterComparison, Object>() {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                return super.getOrDefault(new Intent.FilterComparison(new Intent().setComponent(intent.getComponent())), fallback);
            }
        };
        byComponent.putAll(byIntent);
        field.set(instrumentation, byComponent);
    }

    /** Stops the server and the proxy settings. */
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Returns the running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T get(Class<T> type) {
        return (T) service(new ComponentName(app, type)).get();
    }

    private ServiceController<? extends Service> service(ComponentName name) {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), controller);
        }
        return controller;
    }

    /** Delivers started intents and runs the main looper until nothing is left. */
    public void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            deliver(intent);
        }
        throw new IllegalStateException("the app keeps starting services");
    }

    private void deliver(Intent intent) {
        ServiceController<? extends Service> controller = service(intent.getComponent());
        Service service = controller.get();
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
            try {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (shadowOf(service).isStoppedBySelf() && !bound.contains(intent.getComponent().getClassName())) {
            controller.destroy();
            services.remove(intent.getComponent().getClassName());
        }
    }

    /** Lets time pass on the main looper, delivering what the app starts meanwhile. */
    public void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }
}
