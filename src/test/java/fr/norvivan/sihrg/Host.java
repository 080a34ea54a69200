/*
 * Stands in for the system's service handling. One AudioService and one AudioCacheService are
 * built per Host and given as the binders for the intents the screens bind with. run() drains
 * Robolectric's queue of started services, handing each intent to those two instances or to a
 * freshly built service. Tests call open() to set up a screen and run what it started, and call
 * run() again after anything that may start services. started records every intent taken from the
 * queue, so a test can note its size and inspect only later ones.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the tests: Robolectric neither starts nor binds services, so this
 * binds the screens to one AudioService and one AudioCacheService and runs every service that the
 * app starts, the way the system would, until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    /**
     * Both services are created once, so every screen opened through this Host binds to, and sends
     * starts to, the same two instances.
     */
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /** Intents that were started, in order, for the tests to look at. */
    final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Host() {
        ShadowApplication shadow = shadowOf(app);
        ComponentName audioName = new ComponentName(app, AudioService.class);
        // The START action and getPlayAction() both resolve to the same audio binder.
        for (String action : new String[]{"fr.norvivan.sihrg.audio.action.START", audio.getPlayAction()}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadow.setComponentNameAndServiceForBindServiceForIntent(bind, audioName, audio.onBind(bind));
        }
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
        // Every source plays for one second once prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        // setup() takes the screen through create, start and resume; run() then handles the
        // services that start asked for.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Kept so close() can destroy it later.
        screens.add(controller);
        run();
        return controller;
    }

    /** Closes the screens opened here, so that their receivers don't outlive the test. */
    void close() {
        for (ActivityController<?> controller : screens) controller.pause().stop().destroy();
        idle();
    }

    /** Delivers what is posted to the main thread and runs the started services until all is done. */
    void run() {
        ShadowApplication shadow = shadowOf(app);
        // Idles first, so posted work that starts a service is queued before the loop reads the
        // queue.
        idle();
        Intent intent;
        // A delivery can start further services, so the queue is read again after each one until
        // it is empty.
        while ((intent = shadow.getNextStartedService()) != null) {
            started.add(intent);
            deliver(intent);
            idle();
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        // An intent with no component is recorded in started but never delivered.
        if (component == null) return;
        if (component.getClassName().equals(AudioService.class.getName())) {
            // START intents and intents with no action are recorded but not delivered to
            // AudioService; the rest go to the one instance with start id 1.
            if (intent.getAction() != null && !intent.getAction().endsWith(".START")) audio.onStartCommand(intent, 0, 1);
        } else if (component.getClassName().equals(AudioCacheService.class.getName())) {
            if (intent.getAction() != null) cache.onStartCommand(intent, 0, 1);
        } else {
            try {
                // Any other component is built fresh for each intent from its class name, with
                // that intent as its start intent.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                Service service = Robolectric.buildService(type, intent).create().get();
                // IntentService's onStartCommand would pass the intent to its own worker thread;
                // calling the protected onHandleIntent by reflection runs the work right here, so
                // run() returns only when it is finished.
                if (service instanceof IntentService) {
                    java.lang.reflect.Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure, including an unknown class name, fails the test.
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Runs what is queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for work on background threads (AsyncTasks) until the condition holds. */
    static void await(java.util.function.BooleanSupplier done) {
        // Polls every 10 ms for up to 10 s, idling the main looper between polls so that results
        // posted back from background threads get delivered.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static void reset() {
        DataSource.reset();
    }
}
