/*
 * Starts AudioCacheSaver, AudioCacheUpdater and AudioCacheLoader one request at a time and checks
 * the single broadcast each one sends back. The one test runs in order. The saver writes a map
 * published through AudioCacheService.putCache. The updater adds a second record to the written
 * file. The loader then reads both back into the registry. Failing names and a CANCEL come last.
 * The registry entry for the test file is cleared before and after.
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
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * AudioCacheSaver, AudioCacheUpdater and AudioCacheLoader write, update and read a cache
 * map file, exchanging the maps through AudioCacheService's registry.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFileServicesTest {
    private static final String FILE = "files_test.dat";
    private static final String A = LocalServer.BASE + "/audio/track.mp3";
    private static final String B = LocalServer.BASE + "/audio/two.mp3";
    /**
     * Prefix of every extra name; reply() adds it to the names it is given.
     */
    private static final String EXTRA = "fr.norvivan.sihrg.extra.";

    private Host host;
    /**
     * Whole intents are kept, since the checks read their extras as well as their actions.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() {
        AudioCacheService.putCache(FILE, null);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Fifteen actions, one per service and reply name, so a reply from the wrong service is
        // heard too.
        for (String service : new String[]{"AudioCacheSaver", "AudioCacheUpdater", "AudioCacheLoader"}) {
            for (String name : new String[]{"SAVED", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"}) {
                filter.addAction("fr.norvivan.sihrg." + service + ".broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.cache.onDestroy();
        host.audio.onDestroy();
        AudioCacheService.putCache(FILE, null);
    }

    /** Starts the service with the intent, runs it, and answers its one reply. */
    private Intent reply(Class<?> service, String action, String... extras) {
        Intent intent = new Intent(action, null, host.app, service);
        // Extras come as name, value pairs: ("FILENAME", FILE) puts FILE under EXTRA + FILENAME.
        // An odd count throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        heard.clear();
        host.app.startService(intent);
        host.run();
        // Exactly one reply per request; a second broadcast, or none, fails here.
        assertEquals(1, heard.size());
        Intent reply = heard.get(0);
        // The reply must come from the service that was started.
        assertTrue(reply.getAction().startsWith("fr.norvivan.sihrg." + service.getSimpleName() + ".broadcast."));
        return reply;
    }

    private static String name(Intent reply) {
        return reply.getAction().substring(reply.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void writeUpdateRead() {
        // The saver writes the map published under the file name.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(A, true);
        map.setProgress(A, 700);
        AudioCacheService.putCache(FILE, map);
        Intent saved = reply(AudioCacheSaver.class, null, "FILENAME", FILE);
        assertEquals("SAVED", name(saved));
        assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
        // No map is published under this name, so the saver has nothing to write.
        assertEquals("ERROR", name(reply(AudioCacheSaver.class, null, "FILENAME", "unpublished.dat")));

        // The updater marks another URL downloaded in the file and replies with KEY, PATH and
        // the autoplay extras.
        AudioCacheService.putCache(FILE, null);
        Intent update = new Intent("fr.norvivan.sihrg.AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app,
                AudioCacheUpdater.class);
        update.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", FILE).putExtra(EXTRA + "KEY", B)
                .putExtra(EXTRA + "PATH", "/sdcard/two.mp3").putExtra(EXTRA + "AUTOPLAY", true);
        heard.clear();
        host.app.startService(update);
        host.run();
        Intent updated = heard.get(0);
        assertEquals("fr.norvivan.sihrg.AudioCacheUpdater.broadcast.SAVED", updated.getAction());
        assertEquals(B, updated.getStringExtra(EXTRA + "KEY"));
        assertEquals("/sdcard/two.mp3", updated.getStringExtra(EXTRA + "PATH"));
        // The updater returns KEY, PATH and AUTOPLAY as they were given.
        assertTrue(updated.getBooleanExtra(EXTRA + "AUTOPLAY", false));

        // The loader reads both records back into the registry.
        Intent loaded = reply(AudioCacheLoader.class, null, "FILENAME", FILE);
        assertEquals("LOADED", name(loaded));
        assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap read = AudioCacheService.getCache(FILE);
        // A comes from the saver's write and B from the updater's, so both steps reached the file.
        assertTrue(read.isCached(A) && read.isCached(B));
        assertEquals(700, read.getItem(A).progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, read.getItem(B).state);

        // A name with no file gives FILE_NOT_FOUND, while an empty name or no name at all gives
        // ERROR.
        assertEquals("FILE_NOT_FOUND", name(reply(AudioCacheLoader.class, null, "FILENAME", "missing.dat")));
        assertEquals("ERROR", name(reply(AudioCacheLoader.class, null, "FILENAME", "")));
        assertEquals("ERROR", name(reply(AudioCacheLoader.class, null)));
        // A CANCEL, queued like any request once handled, is no load.
        heard.clear();
        host.app.startService(new Intent("fr.norvivan.sihrg.AudioCacheLoader.action.CANCEL", null, host.app,
                AudioCacheLoader.class));
        host.run();
        // The cancel sends none of the fifteen replies.
        assertTrue(heard.isEmpty());
    }
}
