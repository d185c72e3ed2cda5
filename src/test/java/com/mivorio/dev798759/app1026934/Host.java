package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertTrue;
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
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: starts each service the code starts (or
 * gives it the intent if it runs), answers binds with the service's own binder, and runs the main
 * looper until a condition holds.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents that the screens only bind with; Robolectric also lists a bind as a start. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private int startId;

    Host() {
        // The intents the screens bind with: the player's start and play actions, and the cache.
        String action = "com.mivorio.dev798759.app1026934.audio.action.";
        bindable(new Intent(action + "START", null, app, AudioService.class), true);
        bindable(new Intent(action + "PLAY", null, app, AudioService.class), false);
        bindable(new Intent(app, AudioCacheService.class), true);
    }

    /** A bind with this intent gets the binder that its service's onBind gives. */
    private void bindable(Intent intent, boolean onlyBound) {
        Service service = service(intent.getComponent().getClassName()).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
            service.onBind(intent));
        if (onlyBound) {
            bindOnly.add(new Intent.FilterComparison(intent));
        }
    }

    /** The running service of that class, created when it is not running yet. */
    ServiceController<? extends Service> service(String className) {
        if (!services.containsKey(className)) {
            try {
                services.put(className, Robolectric.buildService(
                    Class.forName(className).asSubclass(Service.class)).create());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return services.get(className);
    }

    /** Delivers a started service's intent, as Android does. */
    void send(Intent intent) {
        service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    int lastStartId() {
        return startId;
    }

    /** Runs the main looper and every service started meanwhile until done holds. */
    void settle(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (!bindOnly.contains(new Intent.FilterComparison(started))) {
                    send(started);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
    }
}
