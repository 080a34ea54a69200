/*
 * Opens each of three screens, finds a remote row and the live stream row in its RecyclerView, and
 * builds their context menus as a long press would. Entries are picked through the activity's
 * onContextItemSelected. Results are read from local broadcasts, cache records, the saved
 * audio_cache.dat, notifications and the player. One test walks the download entries in order, one
 * checks where playback starts, and one checks that a queued record in the cache file starts
 * downloading when a screen opens. Registry entries and the server are reset around each test.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download entries of the row context menu (groups 11-19), on each screen, as a user
 * long-presses a row and picks an entry.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadMenuTest {
    private static final String URL = LocalServer.BASE + "/audio/track.mp3";

    /**
     * Runs every test once per screen, named after the screen. The second value is the title of
     * that screen's row for URL.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Audio43015", "Remote track"}, {"Audio43016", "Remote One"},
                {"Audio43017", "Remote One"}});
    }

    private final String screen;
    private final String remoteTitle;
    private Class<? extends Activity> type;
    private LocalServer server;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    public DownloadMenuTest(String screen, String remoteTitle) {
        this.screen = screen;
        this.remoteTitle = remoteTitle;
    }

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.reset();
        clearCaches();
        host = new Host();
        // The screen class is found by name, so the cast can't be checked.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenType = (Class<? extends Activity>) Class.forName("fr.norvivan.sihrg." + screen);
        type = screenType;
        controller = host.open(type);
        activity = controller.get();
        IntentFilter filter = new IntentFilter();
        // The downloader's five broadcasts plus the cache's ALREADY_IN_CACHE; names are stored
        // after the last dot.
        for (String action : new String[]{FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS,
                FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR,
                "fr.norvivan.sihrg.AudioCache.broadcast.ALREADY_IN_CACHE"}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.audio.onDestroy();
        server.reset();
        clearCaches();
    }

    /** The static registry outlives a test: the maps of the screen's cache files are dropped. */
    private void clearCaches() {
        for (String name : new String[]{"audio_cache.dat", screen + "_cache.dat"}) AudioCacheService.putCache(name, null);
    }

    private static int rowOf(RecyclerView list, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Returns the first row whose title matches; a missing title fails the test.
            if (title.equals(adapter.getItem(i).title)) return i;
        }
        throw new AssertionError("no row " + title);
    }

    private static boolean notificationShown() {
        NotificationManager manager = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // True while any notification is posted.
        return !shadowOf(manager).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadEntries() throws Exception {
        RecyclerView list = activity.findViewById(R.id.recycler);
        int row = rowOf(list, remoteTitle), live = rowOf(list, "Live stream");
        // Any row but the remote one: row 1 when the remote row is 0, else row 0.
        int other = (row == 0) ? 1 : 0;
        assertEquals(URL, ((PlaylistAdapter) list.getAdapter()).getItem(row).url);
        // The menu of a remote file offers the downloads and restart; a live stream only play; nothing plays yet.
        TreeSet<Integer> remote = groups(list, row), stream = groups(list, live);
        // Groups as this test uses them: 11 download and play, 12 download, 13 cancel, 14 play, 16
        // pause, 17 stop, 18 restart and 19 delete download. 16 and 17 appear only on the playing
        // row.
        assertTrue(remote.containsAll(Arrays.asList(11, 12, 13, 14, 18, 19)));
        assertTrue(Collections.disjoint(remote, Arrays.asList(16, 17)));
        assertTrue(stream.contains(14));
        assertTrue(Collections.disjoint(stream, Arrays.asList(11, 12, 13, 18, 19)));

        // Cancel download during a slow download.
        server.chunkDelay = 20;
        select(list, row, 12);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The downloader is built by hand and its onHandleIntent runs on a separate thread, so the
        // main thread stays free to deliver the cancel.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> callHandleIntent(downloader, download));
        worker.start();
        Host.await(() -> heard.contains("DOWNLOADING"));
        select(list, row, 13);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        // The cancel goes through onStartCommand directly, so it reaches the downloader while the
        // worker is still inside onHandleIntent.
        downloader.onStartCommand(cancel, 0, 2);
        // Waits at most 10 s for the worker to end.
        worker.join(10000);
        // Idling delivers the broadcasts the worker sent.
        Host.idle();
        assertTrue(heard.contains("CANCELLED"));
        assertFalse(heard.contains("DOWNLOADED"));
        CacheItem item = host.cache.getItem(URL);
        assertEquals(CacheItem.CacheState.CANCELLED, item.state);
        // Neither the final file nor its .tmp is left.
        assertFalse(new File(item.filePath).exists() || new File(item.filePath + ".tmp").exists());

        // Download: the file is fetched into the cache and the cache file is saved.
        server.chunkDelay = 0;
        heard.clear();
        select(list, row, 12);
        host.run();
        // Exactly one PROGRESS comes between the start and the end.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), heard);
        item = host.cache.getItem(URL);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(64 * 1024, new File(item.filePath).length());
        // Reading audio_cache.dat from disk, not from the registry, shows the cache file was
        // written.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", null);
        assertTrue(saved.isCached(URL));
        // Download again: the file is already here, nothing is fetched and no notification stays.
        select(list, row, 12);
        host.run();
        assertEquals("ALREADY_IN_CACHE", heard.get(heard.size() - 1));
        // No notification remains after a request that fetched nothing.
        assertFalse(notificationShown());

        File file = new File(item.filePath);
        // Download and play: the track is already downloaded, so it plays at once.
        select(list, row, 11);
        host.run();
        // The 10 ms advance and the second run let work posted with a short delay take place
        // before the checks.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        host.run();
        assertTrue(file.exists() && host.cache.isCached(URL));
        assertTrue(host.audio.isPlaying());
        assertEquals(URL, host.audio.getCurrentItem().url);
        // The playing row now offers pause, stop and restart, while another row still has no
        // pause.
        assertTrue(groups(list, row).containsAll(Arrays.asList(16, 17, 18)));
        assertFalse(groups(list, other).contains(16));

        // Restart resets the stored position and seeks the playing row to 0.
        host.cache.setProgress(URL, 500);
        // 300 ms of play moves the position to at least 300, so a reset to 0 can be told apart
        // from it.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(host.audio.getPosition() >= 300);
        select(list, row, 18);
        host.run();
        // Restart clears the 500 stored above.
        assertEquals(0, host.cache.getItem(URL).progress);
        // Back at 0, plus the few milliseconds of frames the redraw lets pass.
        assertTrue(host.audio.getPosition() < 100);

        // Pause and stop act on the playing row only.
        pick(other, 16);
        host.run();
        assertTrue(host.audio.isPlaying());
        select(list, row, 16);
        host.run();
        assertTrue(host.audio.isPaused());
        pick(other, 17);
        host.run();
        assertTrue(host.audio.isPaused());
        select(list, row, 17);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getPlaybackState());

        // Delete download removes the file and resets the record.
        select(list, row, 19);
        // Polls until the file is gone and the record is unpinned, since the delete completes
        // after the pick returns.
        Host.await(() -> !file.exists() && !host.cache.getItem(URL).pinned);
        assertEquals(CacheItem.CacheState.READY, host.cache.getItem(URL).state);

        // A download after these ends with the notification gone and the cache file saved.
        host.app.deleteFile("audio_cache.dat");
        select(list, row, 12);
        host.run();
        assertEquals("DOWNLOADED", heard.get(heard.size() - 1));
        assertFalse(notificationShown());
        saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat", null);
        assertTrue(saved.isCached(URL));
    }

    @Test
    public void playsFromCacheAndKeepsPlace() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given; every track lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        RecyclerView list = activity.findViewById(R.id.recycler);
        int row = rowOf(list, remoteTitle), other = (row == 0) ? 1 : 0;
        // A track that isn't downloaded plays from its URL; paused at 1.5 s and left, it starts there again.
        select(list, row, 14);
        host.run();
        // The track is not downloaded, so it plays from its URL.
        assertEquals(DataSource.toDataSource(URL), sources.get(sources.size() - 1));
        // After 1500 ms of play the row is paused with 16, another row is played, and then this
        // row is played again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        select(list, row, 16);
        host.run();
        select(list, other, 14);
        host.run();
        select(list, row, 14);
        host.run();
        assertTrue(host.audio.isPlaying());
        // Within 100 ms of where it was paused.
        assertEquals(1500, host.audio.getPosition(), 100);

        // Restart on its row while another row plays: it starts at 0.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        select(list, other, 14);
        host.run();
        // Leaving the row stores 1500 + 500 = 2000 ms, give or take 100.
        assertEquals(2000, host.cache.getItem(URL).progress, 100);
        select(list, row, 18);
        host.run();
        select(list, row, 14);
        host.run();
        // Restart dropped the stored 2000, so play starts under 50 ms.
        assertTrue(host.audio.getPosition() < 50);

        // Download and play, from another row: the downloaded file is what plays.
        select(list, other, 14);
        host.run();
        select(list, row, 11);
        host.run();
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        host.run();
        assertTrue(host.audio.isPlaying());
        // The last source is now the cached file, not the URL.
        assertEquals(DataSource.toDataSource(host.cache.getFilePath(URL)), sources.get(sources.size() - 1));
    }

    @Test
    public void queuedDownloadStartsAgainOnOpen() throws Exception {
        // A fresh process: the screen is gone, the registry empty and the cache file holds a queued download.
        controller.pause().stop().destroy();
        host.cache.onDestroy();
        host.audio.onDestroy();
        host.run();
        clearCaches();
        // A cache file whose only record is URL in QUEUED, with nothing downloaded.
        AudioCacheMap queued = new AudioCacheMap(null);
        queued.setState(URL, CacheItem.CacheState.QUEUED);
        queued.save(host.app, "audio_cache.dat", null);
        host = new Host();
        controller = host.open(type);
        // Runs queued work and polls until the download lands in the cache.
        Host.await(() -> {
            host.run();
            return host.cache.isCached(URL);
        });
        assertEquals(64 * 1024, new File(host.cache.getFilePath(URL)).length());
    }

    /** The row's context menu, built as a long press builds it. */
    private static ContextMenuBuilder menu(RecyclerView list, int row) {
        // Measuring and laying out at 480 by 2000 makes the list bind its rows; without a layout,
        // no view holder exists for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
        assertNotNull(holder);
        ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
        // Fills the builder from the row view's own context menu listener, as a long press does.
        holder.itemView.createContextMenu(menu);
        return menu;
    }

    private static TreeSet<Integer> groups(RecyclerView list, int row) {
        ContextMenuBuilder menu = menu(list, row);
        TreeSet<Integer> groups = new TreeSet<>();
        // Collects each entry's group id; duplicates collapse in the set.
        for (int i = 0; i < menu.size(); i++) groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Picks the row's menu entry of the group, as the user would. */
    private void select(RecyclerView list, int row, int group) {
        ContextMenuBuilder menu = menu(list, row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each entry's item id must be its row.
                assertEquals(row, item.getItemId());
                // The activity must report the entry as handled.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no group " + group + " in the menu of row " + row);
    }

    /** An entry the row's menu doesn't list, picked all the same. */
    private void pick(int row, int group) {
        // The item id is the row, as in the menu's own entries; the return value is not checked.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    static void callHandleIntent(android.app.IntentService service, Intent intent) {
        try {
            // onHandleIntent is protected on IntentService, so it is looked up there and made
            // accessible. invoke dispatches to the service's override.
            java.lang.reflect.Method handle = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            // A failed lookup, or an exception thrown inside onHandleIntent that invoke wraps,
            // fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }
}
