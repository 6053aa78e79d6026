package com.dordabex.ahmad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which only records
 * startService and startForegroundService: it runs each started service in turn (an
 * IntentService handles its intent and ends, any other service keeps running), delivers the
 * local broadcasts, and keeps every broadcast that the app sends back.
 */
class Host {

    private static final String PLAYLIST = PlaylistManager.getActionPrefix() + "broadcast.";
    private static final String[] BROADCASTS = {
            AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADED,
            AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_LOADED,
            AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_CANCELLED,
            AudioCacheService.BROADCAST_ERROR, PLAYLIST + "PLAYLIST_LOADED",
            PLAYLIST + "PLAYLIST_NOT_LOADED", PLAYLIST + "PLAYLIST_EXPANDED",
            PLAYLIST + "PLAYLIST_SAVED", PLAYLIST + "ERROR"};

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;

    Host() {
        // the support library's LocalBroadcastManager is a static singleton that would otherwise
        // keep an earlier test's application and receivers
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // FileDeleteTask's work runs at once; its result still comes through the main looper
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts a service as a caller does, then runs it and every service started after it. */
    Host start(Intent intent) {
        application.startService(intent);
        return run();
    }

    Host run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            run(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        return (controller != null) ? (T) controller.get() : null;
    }

    /** The actions of the broadcasts kept so far, in order. */
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private <T extends Service> void run(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent)
                        .create().handleIntent().destroy();
            } else {
                ServiceController<T> controller = (ServiceController<T>) services.get(type);
                if (controller == null) {
                    controller = Robolectric.buildService(type, intent).create();
                    services.put(type, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
