package com.zalnodor.murottalalquran.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalnodor.murottalalquran.quranmp3.stubs.PodcastHost;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Android's part under Robolectric, for tests that go through the app as a user would: the stub
 * podcast host, the media player's durations, the app's services started and bound as Android
 * would (one AudioService and one AudioCacheService; each IntentService request on a fresh
 * instance), activities started from the screens, and context menus built as a long press does.
 */
final class AppHarness {

    static final String PREFIX = "com.zalnodor.murottalalquran.quranmp3.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    /** Every service intent delivered so far, in order. */
    final List<Intent> delivered = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();
    private int startId;

    AppHarness() throws IOException {
        PodcastHost.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run where they are executed; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = serve(AudioService.class, "audio.action.START", "audio.action.PLAY");
        cacheService = serve(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Creates the service, and hands its binder to the bindService calls made with these actions. */
    private <T extends Service> T serve(Class<T> serviceClass, String... actions) {
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass, controller);
        IBinder binder = controller.get().onBind(new Intent());
        for (String action : actions) {
            Intent bind = new Intent(PREFIX + action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        }
        return controller.get();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Delivers every started service intent, and what those start in turn, until none is left.
     * Of the intents waiting together, a CANCEL arrives first, as it does on a device while the
     * request before it is still running on the service's worker thread.
     */
    void runServices() {
        idle();
        List<Intent> waiting = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            waiting.add(intent);
        }
        if (waiting.isEmpty()) {
            return;
        }
        waiting.sort((a, b) -> Boolean.compare(!isCancel(a), !isCancel(b)));
        for (Intent intent : waiting) {
            deliver(intent);
            idle();
        }
        runServices();
    }

    private static boolean isCancel(Intent intent) {
        return intent.getAction() != null && intent.getAction().endsWith(".action.CANCEL");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        delivered.add(intent);
        Class serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            IntentServiceController controller = Robolectric.buildIntentService(serviceClass, intent).create();
            if (isCancel(intent)) {
                // Noted on arrival, on the main thread; its own turn on the worker does nothing.
                ((Service) controller.get()).onStartCommand(intent, 0, ++startId);
            } else {
                controller.handleIntent();
            }
            // Ends the worker thread, as Android does once the queue is empty.
            controller.destroy();
        } else {
            ServiceController controller = services.computeIfAbsent(serviceClass, c -> Robolectric.buildService((Class) c).create());
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Whether a service intent with this action (after the package prefix) was delivered. */
    boolean wasDelivered(String action) {
        return delivered.stream().anyMatch(intent -> (PREFIX + action).equals(intent.getAction()));
    }

    /** Opens the launcher, taps the title, and returns the screen that starts. */
    Activity openFromLauncher(String title) {
        MainActivity launcher = open(new Intent(app, MainActivity.class));
        ListView sections = launcher.findViewById(R.id.section_list);
        for (int i = 0; i < sections.getCount(); i++) {
            if (title.equals(sections.getItemAtPosition(i))) {
                shadowOf(sections).performItemClick(i);
                return openStarted(launcher);
            }
        }
        throw new AssertionError("The launcher does not list " + title);
    }

    /** Opens the activity that the given one has just started. */
    <T extends Activity> T openStarted(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return open(started);
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T open(Intent intent) {
        try {
            Class<T> activityClass = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
            activities.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Leaves the activity as the Back key does. */
    void close(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().stop().destroy();
                idle();
            }
        }
    }

    /** The view's context menu, built as a long press on it builds it. */
    static ContextMenu contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        return menu;
    }

    /** Picks the item with this title from the activity's context menu for the view. */
    static boolean chooseContextItem(Activity activity, View view, String title) {
        ContextMenu menu = contextMenu(view);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                return activity.onContextItemSelected(item);
            }
        }
        throw new AssertionError("No context item " + title);
    }
}
