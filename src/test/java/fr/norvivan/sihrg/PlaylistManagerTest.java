/*
 * Runs the same intent-driven scenarios against three playlist manager services. Each run gets a
 * screen label, the service class, and the static getter and setter of the playlist that manager
 * holds. A local receiver records each broadcast under the screen's prefix as its last action word
 * plus any STATUS extra. send() hands an intent straight to onHandleIntent on a fresh service,
 * then idles and drains what was heard. The assertions compare those broadcasts with the STATUS
 * string kept in the screen's shared preferences and with the JSON file written to the app's files
 * dir.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Each playlist manager driven by its LOAD, EXPAND, SAVE and CANCEL intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts carry the
     * screen label (see prefix()).
     */
    private static final String EXTRA = "fr.norvivan.sihrg.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used as the LOAD max age.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the label, the service class, then the getter and setter of the held
        // playlist; Audio43017 exposes it through its last-playlist methods.
        return Arrays.asList(
                new Object[]{"Audio43015", Audio43015_PlaylistManager.class,
                        (Supplier<Playlist>) Audio43015_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audio43015_PlaylistManager::setCurrentPlaylist},
                new Object[]{"Audio43016", Audio43016_PlaylistManager.class,
                        (Supplier<Playlist>) Audio43016_PlaylistManager::getCurrentPlaylist,
                        (Consumer<Playlist>) Audio43016_PlaylistManager::setCurrentPlaylist},
                new Object[]{"Audio43017", Audio43017_PlaylistManager.class,
                        (Supplier<Playlist>) Audio43017_PlaylistManager::getLastPlaylist,
                        (Consumer<Playlist>) Audio43017_PlaylistManager::setLastPlaylist});
    }

    private final String screen;
    private final Class<? extends IntentService> type;
    private final Supplier<Playlist> current;
    private final Consumer<Playlist> setCurrent;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Only the name of this file travels in the FILENAME extra; the test reads and writes it
     * through the full path.
     */
    private final File file = new File(app.getFilesDir(), "test_playlist.json");
    /** Every broadcast of the manager: its last word and its STATUS extra. */
    private final List<String> heard = new ArrayList<>();
    /**
     * A broadcast ending in ".PLAYLIST_NOT_LOADED" that carries STATUS NOT_FOUND is recorded as
     * "PLAYLIST_NOT_LOADED NOT_FOUND"; one with no STATUS is just its last word.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };
    private LocalServer server;

    public PlaylistManagerTest(String screen, Class<? extends IntentService> type,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
        this.screen = screen;
        this.type = type;
        this.current = current;
        this.setCurrent = setCurrent;
    }

    @Before
    public void listen() throws Exception {
        server = LocalServer.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Only these five broadcasts of this screen's manager are heard, so another screen's
            // manager cannot add to the list.
            filter.addAction(prefix() + "broadcast." + name);
        }
        // A filter matches an intent only if it lists every category the intent carries, so the
        // default category is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The held playlist is static and would otherwise leak into the next parameter's run.
        setCurrent.accept(null);
        server.reset();
    }

    private String prefix() {
        // For Audio43016 this gives "fr.norvivan.sihrg.Audio43016.PlaylistManager.", which is
        // shared by actions, broadcasts and, minus the dot, the preferences name.
        return "fr.norvivan.sihrg." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // An explicit intent: the action names what to do and the class picks the service.
        return new Intent(prefix() + "action." + action, null, app, type)
                .putExtra(EXTRA + "FILENAME", file.getName());
    }

    private Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // The arrays of an expandable screen, whichever manager expands them
        setCurrent.accept(new Playlist.PlaylistBuilder("fr.norvivan.sihrg.Test", "Test").build());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio43016_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio43016_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio43016_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio43016_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private IntentService create(Intent intent) {
        // Only onCreate runs, not onStartCommand, so the intent is never queued to the service's
        // own worker; invoke handles it instead.
        return Robolectric.buildService(type, intent).create().get();
    }

    /** Handles the intent as the service's worker thread would. */
    private static void invoke(IntentService service, Intent intent) throws ReflectiveOperationException {
        // onHandleIntent is protected, so it is reached by reflection; Method.invoke still
        // dispatches to the manager's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Handles the intent on a new service, and returns what was broadcast. */
    private List<String> send(Intent intent) throws Exception {
        invoke(create(intent), intent);
        // Pending work runs before the copy, so the broadcasts of this intent are in heard.
        Host.idle();
        List<String> result = new ArrayList<>(heard);
        // Clearing after the copy makes each send return only the broadcasts of its own intent.
        heard.clear();
        return result;
    }

    private String status() {
        // The preferences name is the prefix without its trailing dot, for example
        // "fr.norvivan.sihrg.Audio43016.PlaylistManager".
        return app.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private static JSONObject json(File file) throws Exception {
        return ExpandableScreenTest.read(file);
    }

    @Test
    public void loadsExpandsAndSaves() throws Exception {
        // A PLAY waits for the playlist, whose load finds no file
        Host host = new Host();
        host.audio.onStartCommand(new Intent(host.audio.getPlayAction())
                .putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", 2)
                .putExtra("fr.norvivan.sihrg.extra.PLAYLIST_ID", "fr.norvivan.sihrg.Test")
                .putExtra("fr.norvivan.sihrg.extra.PLAYLIST_MANAGER_PREFIX", prefix()), 0, 1);
        // The PLAY sent above names track 2 of playlist Test, and it has to wait because the LOAD
        // finds no file.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), send(load(DAY)));
        assertEquals("NOT_FOUND", status());

        // EXPAND: the playlist entry becomes its two tracks, then the result is saved; the waiting
        // PLAY plays its track of the expanded playlist
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand()));
        assertEquals("SAVED", status());
        Playlist expanded = current.get();
        // The waiting PLAY is resolved against the expanded playlist: its current item is the very
        // object at index 2.
        assertSame(expanded.getItem(2), host.audio.getCurrentItem());
        host.audio.onDestroy();
        host.cache.onDestroy();
        assertEquals(5, expanded.size());
        assertEquals("Remote One", expanded.getItem(2).title);
        assertEquals(LocalServer.BASE + "/audio/two.mp3", expanded.urlAt(3));
        assertEquals("Live stream", expanded.getItem(4).title);
        assertEquals(5, json(file).getJSONArray("tracks").length());

        // LOAD of a fresh file, a stale one (only with a max age) and a broken one
        setCurrent.accept(null);
        assertEquals(List.of("PLAYLIST_LOADED"), send(load(DAY)));
        assertEquals("FRESH", status());
        assertEquals("fr.norvivan.sihrg.Test", current.get().id);
        assertEquals(5, current.get().size());
        // Moving the timestamp back two days makes the file older than the one-day max age, so it
        // is STALE; a max age of 0 then loads it regardless.
        ExpandableScreenTest.write(file, json(file).put("timestamp", json(file).getLong("timestamp") - 2 * DAY));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), send(load(DAY)));
        assertEquals("STALE", status());
        assertEquals(List.of("PLAYLIST_LOADED"), send(load(0)));
        // A file with an id but no tracks fails to load with ERROR_LOADING.
        ExpandableScreenTest.write(file, new JSONObject().put("id", "no tracks"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(load(DAY)));

        // SAVE writes the current playlist; with none it is an error
        assertEquals(List.of("PLAYLIST_SAVED"), send(intent("SAVE")));
        assertEquals("fr.norvivan.sihrg.Test", json(file).getString("id"));
        setCurrent.accept(null);
        // A SAVE with no held playlist is reported through the generic ERROR broadcast.
        assertEquals(List.of("ERROR ERROR_SAVING"), send(intent("SAVE")));
        assertEquals("ERROR_SAVING", status());

        // A missing playlist source fails the expand and leaves the file alone
        file.delete();
        server.remove("/playlist.m3u");
        assertEquals(List.of("ERROR ERROR_EXPANDING"), send(expand()));
        assertEquals("ERROR_EXPANDING", status());
        assertTrue(!file.exists());
    }

    @Test
    public void cancelStopsARunningExpand() throws Exception {
        // The server holds the playlist's body back, so the expand is still fetching it
        server.chunkDelay = 1000;
        Intent expand = expand();
        IntentService service = create(expand);
        // onHandleIntent blocks while the body trickles in, so it runs on its own thread and the
        // test thread stays free to send CANCEL.
        Thread worker = new Thread(() -> {
            try {
                invoke(service, expand);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // Polls every 10 ms, for at most 5 s, until the manager has stored EXPANDING.
        long end = System.currentTimeMillis() + 5000;
        while (!"EXPANDING".equals(status()) && System.currentTimeMillis() < end) Thread.sleep(10);
        // Gives the worker time to move from storing EXPANDING into the fetch itself.
        Thread.sleep(300);
        // CANCEL goes through onStartCommand of the same instance that is running the expand.
        service.onStartCommand(intent("CANCEL"), 0, 2);
        // Bounded at 10 s so a cancel that is not honoured cannot hang the run.
        worker.join(10000);
        Host.idle();
        // heard is read directly rather than through send: only the cancel error is expected, with
        // no EXPANDED or SAVED.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), heard);
        assertEquals("CANCELLED_EXPANDING", status());
    }
}
