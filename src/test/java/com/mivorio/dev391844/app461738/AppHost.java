package com.mivorio.dev391844.app461738;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part in a Robolectric run, as the system does it on a device: the app's bound
 * services answer the screens' bindService, and every intent the app starts a service with is
 * delivered to it (IntentServices handle theirs at once). AsyncTasks run in place, so a run
 * gives the same result each time.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Every intent delivered so far, in order. */
    final List<Intent> started = new ArrayList<>();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = bound(AudioService.class, true);
        cacheService = bound(AudioCacheService.class, false);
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

    /** Runs the main looper and delivers the started intents until nothing is left to do. */
    AppHost run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(intent);
            deliver(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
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
        if (name.equals(AudioService.class.getName())) {
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            try {
                Class<? extends Service> type = (Class) Class.forName(name);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
                if (controller.get() instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(controller.get(), intent);
                    controller.destroy();
                } else {
                    controller.get().onStartCommand(intent, 0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError("Cannot deliver " + intent, e);
            }
        }
    }
}
