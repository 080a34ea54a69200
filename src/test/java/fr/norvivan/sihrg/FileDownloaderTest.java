/*
 * Starts FileDownloader with the intents AudioCacheService would send and listens on
 * LocalBroadcastManager for its five reply actions. setUp registers one receiver for all of them;
 * tearDown unregisters it and destroys the Host's services. The test checks a normal 64 KB
 * download, then an HTML answer that must be refused, then a slow download on a worker thread that
 * some CANCEL intents stop and others don't. actions() reduces the heard intents to short names in
 * arrival order, so each part clears heard before it starts.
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
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * FileDownloader started with a URL, as AudioCacheService starts it: its broadcasts, an
 * HTML answer refused, and CANCEL requests that match the running download or not.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * The 64 KB file that LocalServer.reset() serves by default.
     */
    private static final String URL = LocalServer.BASE + "/audio/track.mp3";

    private LocalServer server;
    private Host host;
    /**
     * Filled on the main thread as broadcasts are delivered, which is why the worker-thread part
     * waits with Host.await, since that idles the main looper.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.reset();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR}) {
            filter.addAction(action);
        }
        // An IntentFilter rejects any intent category it does not list, so the default category is
        // added for replies that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // The services were created by this test's Host, so this test destroys them.
        host.cache.onDestroy();
        host.audio.onDestroy();
        server.reset();
    }

    /**
     * Every request refuses text/html and carries timestamp 1000; the CANCEL checks below are
     * measured against that timestamp.
     */
    private Intent request(String url, File to) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L);
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Keeps only what follows the last dot of each action, so the asserts can compare short
        // names such as DOWNLOADED.
        for (Intent intent : heard) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    @Test
    public void downloadsRefusesAndCancels() throws Exception {
        File dir = host.app.getExternalFilesDir(null);
        File to = new File(dir, "track.mp3");
        host.app.startService(request(URL, to));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent progress = heard.get(1);
        // The whole 64 KB body comes in one progress step: bytes so far and total are both 65536 =
        // 64 × 1024.
        assertEquals(65536L, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(65536L, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(URL, heard.get(2).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // The reply gives the destination as an absolute path.
        assertEquals(to.getAbsolutePath(), heard.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The request's extras come back with the replies.
        assertEquals("audio/*", heard.get(2).getStringExtra(FileDownloader.EXTRA_ACCEPT_HEADER));
        assertEquals(65536, to.length());

        // An HTML page where audio was asked for is an ERROR, and no file is left. The type is
        // matched without its parameters and case.
        heard.clear();
        File page = new File(dir, "page.mp3");
        // The type is sent in mixed case with a charset parameter, so the refusal must still
        // recognise text/html.
        server.put("/page.mp3", "Text/HTML; charset=utf-8", "<html></html>");
        host.app.startService(request(LocalServer.BASE + "/page.mp3", page));
        host.run();
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), actions());
        assertNotNull(heard.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // Neither the target file nor its .tmp partner may remain.
        assertFalse(page.exists() || new File(page.getPath() + ".tmp").exists());

        // A slow download: a CANCEL for another URL or an older request is ignored; one without
        // FROM_URI stops whatever runs.
        heard.clear();
        // 20 ms before each of the 64 chunks stretches the download past a second, which leaves
        // time to send the cancels.
        server.chunkDelay = 20;
        File slow = new File(dir, "slow.mp3");
        Intent intent = request(URL, slow);
        // Built here rather than through Host, so the test holds the instance whose onStartCommand
        // gets the cancels while the download runs elsewhere.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        Thread worker = new Thread(() -> DownloadMenuTest.callHandleIntent(downloader, intent));
        worker.start();
        // The cancels are sent only once the download has begun.
        Host.await(() -> actions().contains("DOWNLOADING"));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        // A CANCEL naming a different URL.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, LocalServer.BASE + "/audio/two.mp3"), 0, 2);
        // Same URL, but timestamp 999 is older than the request's 1000.
        downloader.onStartCommand(new Intent(cancel).putExtra(FileDownloader.EXTRA_FROM_URI, URL)
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 999L), 0, 3);
        Host.idle();
        // Only DOWNLOADING was heard, so neither cancel reached the running download.
        assertEquals(Arrays.asList("DOWNLOADING"), actions());
        // This CANCEL has no FROM_URI and matches the request's timestamp.
        downloader.onStartCommand(cancel.putExtra(FileDownloader.EXTRA_TIMESTAMP, 1000L), 0, 4);
        // The wait is bounded, so a cancel that fails ends in the asserts below rather than a hung
        // test.
        worker.join(10000);
        Host.idle();
        assertEquals("CANCELLED", actions().get(actions().size() - 1));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(slow.exists() || new File(slow.getPath() + ".tmp").exists());
        // A plain CANCEL, with no extras, is heard; queued like any request once handled, it is no
        // download.
        heard.clear();
        Intent plain = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class);
        // The same plain CANCEL goes to onStartCommand and is then queued and delivered by
        // Host.run; between them exactly one CANCELLED is heard and no download reply.
        downloader.onStartCommand(plain, 0, 5);
        host.app.startService(plain);
        host.run();
        assertEquals(List.of("CANCELLED"), actions());
    }
}
