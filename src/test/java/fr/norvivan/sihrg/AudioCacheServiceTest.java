/*
 * Drives AudioCacheService through started intents and through its binder, and listens to its
 * local broadcasts to see each result. The one test is a chain of steps that depend on each other:
 * a refused download, a real download and an overwrite, a cache hit, and saves with and without
 * the only-if-changed flag. It then starts a second service that loads the saved file and deletes
 * the download. The registry entry for the test file and the local server are reset before and
 * after the test, so no state crosses tests.
 */
package fr.norvivan.sihrg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * AudioCacheService started by intents with no screen bound, and its bound API; the cache
 * is saved and loaded back across a restart of the service.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String URL = LocalServer.BASE + "/audio/track.mp3";
    /**
     * Prefix of the service's actions; intent() appends a name such as DOWNLOAD to it.
     */
    private static final String ACTION = "fr.norvivan.sihrg.AudioCache.action.";
    private static final String FILE = "service_test.dat";

    private Host host;
    private AudioCacheService restarted;
    /**
     * Broadcast names in arrival order, each cut to the text after its last dot.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Error text of the latest broadcast. Every broadcast overwrites it, so it must be read right
     * after the ERROR step.
     */
    private String errorMessage;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: an action ending in "broadcast.SAVED" is stored as SAVED.
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            errorMessage = intent.getStringExtra("fr.norvivan.sihrg.extra.ERROR_MESSAGE");
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServer.start().reset();
        // The cache registry is static and outlives a test, so the map under this file name is
        // dropped first.
        AudioCacheService.putCache(FILE, null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these six broadcasts are heard; anything else the service sends is not recorded.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction("fr.norvivan.sihrg.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // restarted is set only once the test reaches its restart step, hence the null check.
        if (restarted != null) restarted.onDestroy();
        host.audio.onDestroy();
        AudioCacheService.putCache(FILE, null);
        LocalServer.start().reset();
    }

    private static Intent intent(String action, String extra, String value) {
        // Each intent names the service class explicitly, so startService reaches
        // AudioCacheService whatever the action.
        Intent intent = new Intent(ACTION + action, null, org.robolectric.RuntimeEnvironment.getApplication(),
                AudioCacheService.class);
        // Extra names get the shared prefix, so FROM_URI becomes fr.norvivan.sihrg.extra.FROM_URI.
        // A null extra adds nothing.
        if (extra != null) intent.putExtra("fr.norvivan.sihrg.extra." + extra, value);
        return intent;
    }

    @Test
    public void intentsAndRestart() throws Exception {
        // A DOWNLOAD answered with a page ends in ERROR, with the downloader's message.
        String page = LocalServer.BASE + "/7.html";
        // The server answers this page as text/html, which the download refuses, so the last
        // broadcast is ERROR.
        host.app.startService(intent("DOWNLOAD", "FROM_URI", page));
        host.run();
        assertEquals("ERROR", heard.get(heard.size() - 1));
        assertTrue(errorMessage.contains("text/html"));
        // The failed URL still gets a record, and that record is left in ERROR.
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getItem(page).state);

        // START, then DOWNLOAD: the file is fetched and the record says downloaded.
        host.app.startService(intent("START", null, null));
        host.app.startService(intent("DOWNLOAD", "FROM_URI", URL));
        host.run();
        // The binder returned by onBind holds a reference to the service. Getting the same object
        // as host.cache shows that the intents and the bound API reach one instance.
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) host.cache.onBind(intent("START", null, null)))
                .serviceRef.get();
        assertSame(host.cache, service);
        assertTrue(service.isCached(URL));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URL).state);
        File file = new File(service.getFilePath(URL));
        // 64 * 1024 = 65536 bytes, the size the server gives this track before the put below.
        assertEquals(64 * 1024, file.length());
        // A DOWNLOAD with OVERWRITE fetches the server's new bytes over the file.
        LocalServer.start().put("/audio/track.mp3", "audio/mpeg", new byte[1000]);
        // Without OVERWRITE this request would end as ALREADY_IN_CACHE, as the step below shows.
        host.app.startService(intent("DOWNLOAD", "FROM_URI", URL).putExtra("fr.norvivan.sihrg.extra.OVERWRITE", true));
        host.run();
        assertEquals("DOWNLOADED", heard.get(heard.size() - 1));
        // 1000 is the size of the new zero-filled body, so the old 65536-byte file was replaced.
        assertEquals(1000, file.length());
        // A second DOWNLOAD finds the file in the cache, fetches nothing and leaves the record READY.
        int started = host.started.size();
        host.app.startService(intent("DOWNLOAD", "FROM_URI", URL));
        host.run();
        // Only the DOWNLOAD intent itself is added to the started list; no downloader is started
        // for a cached file.
        assertEquals(started + 1, host.started.size());
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));

        // The bound API stores a position; SAVE_CACHE writes the cache to the named file.
        service.setProgress(URL, 700);
        host.app.startService(intent("SAVE_CACHE", "FILENAME", FILE));
        host.run();
        // Checked with contains, since SAVED need not be the last name heard.
        assertTrue(heard.contains("SAVED"));
        // A change made while a save runs is saved by the next save of changes only.
        service.onStartCommand(intent("SAVE_CACHE", "FILENAME", FILE), 0, 1);
        Thread.sleep(5);
        service.cache.setState(page, CacheItem.CacheState.READY);
        host.run();
        int saves = host.started.size();
        Intent ifChanged = intent("SAVE_CACHE", "FILENAME", FILE)
                .putExtra("fr.norvivan.sihrg.extra.ONLY_IF_CHANGED", true);
        host.app.startService(ifChanged);
        host.run();
        // The ONLY_IF_CHANGED request adds two starts. One is the request to the service itself.
        // The other, at index saves + 1, is an AudioCacheSaver run, because the change above
        // missed the last save.
        assertEquals(saves + 2, host.started.size());
        assertEquals(AudioCacheSaver.class.getName(), host.started.get(saves + 1).getComponent().getClassName());
        host.app.startService(ifChanged);
        host.run();
        // The same request again adds only its own start: nothing has changed since, so no saver
        // runs.
        assertEquals(saves + 3, host.started.size());

        // A new service given the file as its current cache loads it back.
        service.onDestroy();
        // Dropping the registry entry after onDestroy makes the new service read the file from
        // disk instead of reusing the map in memory.
        AudioCacheService.putCache(FILE, null);
        restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Until a current file is set, the new service tracks nothing.
        assertFalse(restarted.isTracked(URL));
        heard.clear();
        restarted.setCurrentFile(FILE);
        host.run();
        // heard was cleared just before, so LOADED must be the first broadcast after
        // setCurrentFile.
        assertEquals("LOADED", heard.get(0));
        CacheItem item = restarted.getItem(URL);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.READY, item.state);
        // 700 is the position stored through setProgress before the first save.
        assertEquals(700, item.progress);
        assertEquals(file.getPath(), restarted.getFilePath(URL));
        // LOAD_CACHE reads the current file again; changes made in memory since are kept.
        restarted.setProgress(URL, 100);
        restarted.onStartCommand(intent("LOAD_CACHE", null, null), 0, 1);
        host.run();
        assertEquals("LOADED", heard.get(heard.size() - 1));
        // Progress 100, not the 700 in the file, shows that the in-memory record won over the
        // file.
        assertEquals(100, restarted.getItem(URL).progress);
        assertTrue(restarted.isCached(URL));

        // DELETE removes the file and resets the record.
        heard.clear();
        restarted.onStartCommand(intent("DELETE", "FROM_URI", URL), 0, 2);
        // Waits on the condition instead of calling host.run(), since DELETED may arrive after the
        // command returns.
        Host.await(() -> heard.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(restarted.isCached(URL));
        // The record stays tracked after the delete, back in READY, while isCached turns false.
        assertEquals(CacheItem.CacheState.READY, restarted.getItem(URL).state);
    }
}
