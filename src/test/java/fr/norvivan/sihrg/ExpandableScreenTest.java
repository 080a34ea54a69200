/*
 * Drives each of two expandable audio screens through three opens against one LocalServer and one
 * Host. The first open starts empty and then fills from the expanded playlist. The reopen must
 * only load the saved JSON file. The last open, with an aged timestamp, must load and then expand
 * again. The static helpers read and rewrite that file as UTF-8 JSON and count the list's rows.
 * Each loop pass restores the server pages and clears the preferences, so the second screen type
 * starts from the same state.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Opening the expandable screens: expand and save, load the saved file, expand a stale one. */
@RunWith(RobolectricTestRunner.class)
public class ExpandableScreenTest {
    @After
    public void resetServer() throws Exception {
        // The server is one instance per process, so a page removed in this test would otherwise
        // stay missing for later test classes.
        LocalServer.start().reset();
    }

    static JSONObject read(File file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    static void write(File file, JSONObject json) throws Exception {
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int rows(Activity screen) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A list with no adapter yet counts as zero rows instead of throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static void close(Host host, ActivityController<? extends Activity> screen) {
        // Tearing a screen down can start services, so host.run() has to follow, or that work
        // would land among the next open's started intents.
        screen.pause().stop().destroy();
        host.run();
    }

    @Test
    public void expandsSavesThenLoadsAndExpandsAStaleFile() throws Exception {
        LocalServer server = LocalServer.start();
        Host host = new Host();
        for (Class<? extends Activity> type : new Class[]{Audio43016.class, Audio43017.class}) {
            // Each screen type keeps its own file in the app's files dir, named from the class's
            // simple name.
            File file = new File(host.app.getFilesDir(), type.getSimpleName() + "_playlist.json");

            // First open: empty until the manager expands the arrays and saves the file
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            // setup() does not run the services the screen started, so nothing has been expanded
            // yet.
            assertEquals(0, rows(screen.get()));
            host.run();
            // Five rows after expanding; tracks 2 and 3 of the saved file carry the two EXTINF
            // titles of the server's default playlist.
            assertEquals(5, rows(screen.get()));
            JSONObject saved = read(file);
            assertEquals("Remote One", saved.getJSONArray("tracks").getJSONObject(2).getString("title"));
            assertEquals("Remote Two", saved.getJSONArray("tracks").getJSONObject(3).getString("title"));
            close(host, screen);

            // Reopened: the file is loaded (the playlist source is gone, so no expand could
            // succeed), and the modes kept in preferences win over those in the file
            saved = read(file).put("repeatMode", "ONE_TRACK").put("shuffleMode", "SHUFFLE");
            write(file, saved);
            host.app.getSharedPreferences("fr.norvivan.sihrg.AudioActivity", Context.MODE_PRIVATE).edit()
                    .putString("REPEAT_MODE", "ALL_TRACKS").commit();
            server.remove("/playlist.m3u");
            // The mark is taken before opening, so the manager actions checked begin with this
            // open.
            int mark = host.started.size();
            screen = host.open(type);
            assertEquals(5, rows(screen.get()));
            assertEquals(List.of("LOAD"), PlaylistRefreshTest.managerActions(host, mark));
            // Loading rewrites the file: the ALL_TRACKS kept in preferences replaces ONE_TRACK,
            // and the SHUFFLE written in comes back as SEQUENTIAL.
            assertEquals("ALL_TRACKS", read(file).getString("repeatMode"));
            assertEquals("SEQUENTIAL", read(file).getString("shuffleMode"));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
            close(host, screen);
            // Puts /playlist.m3u back, so the expand of the stale file below can succeed.
            server.reset();

            // A file older than a day is expanded again
            long timestamp = read(file).getLong("timestamp");
            // Moves the timestamp back two days (2 × 86,400,000 ms), past the one-day limit.
            write(file, read(file).put("timestamp", timestamp - 2 * 86400000L));
            mark = host.started.size();
            screen = host.open(type);
            assertEquals(List.of("LOAD", "EXPAND"), PlaylistRefreshTest.managerActions(host, mark));
            assertEquals(5, rows(screen.get()));
            // The new expand saved the file again with a timestamp no earlier than the one read
            // before ageing it.
            assertTrue(read(file).getLong("timestamp") >= timestamp);
            close(host, screen);
            // Without clearing, the ALL_TRACKS preference would still be set when the next screen
            // type reaches its reopen check.
            host.app.getSharedPreferences("fr.norvivan.sihrg.AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        }
    }
}
