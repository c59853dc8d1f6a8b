/*
 * Keeps one created ServiceController per service class name, made on first use and then reused.
 * The constructor wires AudioService and AudioCacheService so that a bind with their START actions
 * gets that same instance's binder. await delivers recorded startService intents to the matching
 * controller while idling the main looper. close destroys every controller and resets the cache
 * registry, so each test needs a new AppHost and must close it.
 */
package com.ValraDex.modakeraMp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part for the app's services under Robolectric, which only records them: a bind gets the real
 * service's binder, a started intent reaches the real service, as the manifest declares them.
 */
public class AppHost {
    private static final String PKG = "com.ValraDex.modakeraMp3.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, because await only knows a started intent's component name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public AppHost() {
        bindable(AudioService.class, PKG + "audio.action.START");
        bindable(AudioCacheService.class, PKG + "AudioCache.action.START");
    }

    private void bindable(final Class<? extends Service> type, final String action) {
        final Intent intent = new Intent(action, null, app, type);
        // Binds are answered with the binder the service returned for this very intent, taken once
        // here and not refreshed later.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    public <T extends Service> T service(final Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(final String name) {
        if (!services.containsKey(name)) {
            try {
                // Services are only created here; they receive onStartCommand later, in await,
                // when an intent for them is recorded.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    /** Destroys the services it made: their receivers and the cache registry are static and outlive a test. */
    public void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Passing null under "audio_cache.dat" replaces whatever a test left in
        // AudioCacheService's static registry.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /** Runs the app until the condition holds: started services get their intents, the main looper runs. */
    public void await(final Callable<Boolean> condition) throws Exception {
        // 300 rounds with a 20 ms sleep each give at least six seconds before timing out. The
        // condition is checked after every idle, so a condition that is already true returns after
        // one round.
        for (int i = 0; i < 300; i++) {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                // The round number serves as the start id; every intent recorded so far is
                // delivered before the looper runs.
                controller(started.getComponent().getClassName()).withIntent(started).startCommand(0, i);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
