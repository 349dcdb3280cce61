package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What Android does around the app, under Robolectric: one instance of each started or bound
 * service, its binder handed to bindService, every startService intent delivered (an
 * IntentService handles it on this thread), and a media player that can play every source
 * (30 s long, ready after 10 ms) unless a test registers an exception for one.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;
    private final Intent cache = new Intent(app, AudioCacheService.class);

    AppHost() throws Exception {
        newBroadcastManager();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        // The screens bind AudioService with an action, AudioCacheService by class alone.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), binder(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                binder(AudioCacheService.class));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    private android.os.IBinder binder(Class<? extends Service> type) {
        return service(type).onBind(new Intent(app, type));
    }

    /** Starts an activity through its whole start-up and runs what it started. */
    <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        run();
        return controller;
    }

    /** Idles the main looper and delivers started services until none is left. */
    void run() throws Exception {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.filterEquals(cache)) {
                continue; // Robolectric lists a bindService call among the started services
            }
            deliver(intent);
            idle();
        }
    }

    /** Hands one started intent to its service. */
    @SuppressWarnings("unchecked")
    void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service((Class<IntentService>) type), intent);
        } else {
            service((Class<Service>) type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the app until the condition holds, for work on other threads (at most 5 s). */
    void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            run();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Long-presses a row of the screen's track list and chooses the context menu entry with that title. */
    static void choose(Activity screen, int row, String title) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.showContextMenu();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** LocalBroadcastManager is a static singleton: receivers of earlier tests stay registered on it. */
    static void newBroadcastManager() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
