package com.mivorio.dev391844.app461738;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part in a Robolectric run, as the system does it on a device: the app's bound
 * services answer the screens' bindService, and every intent the app starts a service with is
 * delivered to it; the other services are IntentServices, each made once and run on its worker
 * thread. AsyncTasks run in place, so a run gives the same result each time.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Every intent delivered so far, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A process starts with no local broadcast receivers; the support library keeps them in
        // a static instance, which would outlive a Robolectric test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The audio service binds the cache service as it is created.
        cacheService = bound(AudioCacheService.class, false);
        audioService = bound(AudioService.class, true);
    }

    private <T extends Service> T bound(Class<T> type, boolean byDefault) {
        Intent intent = new Intent(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        ComponentName name = new ComponentName(app, type);
        if (byDefault) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(intent));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        return service;
    }

    /**
     * Delivers the started intents and runs the main looper and the IntentServices' worker
     * threads until nothing is left to do. All intents pending at a time reach their services'
     * onStartCommand before the workers run, as on a device.
     */
    AppHost run() {
        boolean delivered;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            delivered = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                started.add(intent);
                deliver(intent);
                delivered = true;
            }
            for (ServiceController<? extends Service> worker : workers.values()) {
                shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
            }
        } while (delivered);
        return this;
    }

    /** Ends the services, as the process ends. */
    void close() {
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        audioService.onDestroy();
        cacheService.onDestroy();
    }

    /** The last delivered intent for the service type, or null. */
    Intent lastStarted(Class<?> type) {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).getComponent().getClassName().equals(type.getName())) {
                return started.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        Service service;
        if (name.equals(AudioService.class.getName())) {
            service = audioService;
        } else if (name.equals(AudioCacheService.class.getName())) {
            service = cacheService;
        } else {
            ServiceController<? extends Service> worker = workers.get(name);
            if (worker == null) {
                try {
                    worker = Robolectric.buildService((Class<? extends Service>) (Class) Class.forName(name)).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError("No service " + name, e);
                }
                workers.put(name, worker);
            }
            service = worker.get();
        }
        if (intent.getAction() == null && (service == audioService || service == cacheService)) {
            // Robolectric lists bindService intents with the started ones; these only bind.
            return;
        }
        service.onStartCommand(intent, 0, ++startId);
    }
}
