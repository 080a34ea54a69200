/*
 * Checks the refresh item in each screen's action bar menu, and which manager actions a screen
 * starts when it comes back. The tests click refresh and follow whether its action view stays
 * expanded until the manager's answer arrives. They compare the LOAD and EXPAND intents the host
 * recorded after a mark. The STATUS written to the manager's preferences decides whether a restart
 * loads the saved file or expands again.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The refresh item of the options menu, and what a restart reloads or expands again. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRefreshTest {
    @After
    public void resetServer() throws Exception {
        // Resets the shared server after each test, so a path removed by a test is served again
        // for the next one.
        LocalServer.start().reset();
    }

    /** The action bar's menu, as the user sees it. */
    static Menu menu(Activity screen) {
        // The menu is read from the toolbar behind R.id.action_bar, so the items checked are those
        // the screen actually shows.
        Toolbar toolbar = screen.getWindow().getDecorView().findViewById(R.id.action_bar);
        return toolbar.getMenu();
    }

    /**
     * The LOAD and EXPAND actions started for a manager since the first {@code from} intents, a
     * repeat counted once (saves are left out: any screen still open saves, or expands, too).
     */
    static List<String> managerActions(Host host, int from) {
        // Actions LOAD, LOAD, EXPAND, SAVE, EXPAND give [LOAD, EXPAND]: SAVE is dropped and a
        // repeat of the previous name is skipped.
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.started.subList(from, host.started.size())) {
            String action = intent.getAction();
            if (action != null && action.contains(".PlaylistManager.action.") && !action.endsWith(".SAVE")) {
                String name = action.substring(action.lastIndexOf('.') + 1);
                // Only back-to-back repeats collapse, so LOAD, EXPAND, LOAD would still give three
                // entries.
                if (actions.isEmpty() || !actions.get(actions.size() - 1).equals(name)) actions.add(name);
            }
        }
        return actions;
    }

    @Test
    public void refreshExpandsAndShowsProgressUntilDone() throws Exception {
        LocalServer server = LocalServer.start();
        Host host = new Host();
        ActivityController<Audio43015> plain = host.open(Audio43015.class);
        // The non-expandable screen has no refresh item at all.
        assertNull(menu(plain.get()).findItem(R.id.refresh));
        plain.pause().stop().destroy();
        host.run();

        for (Class<? extends Activity> type : new Class[]{Audio43016.class, Audio43017.class}) {
            ActivityController<? extends Activity> screen = host.open(type);
            Menu menu = menu(screen.get());
            MenuItem refresh = menu.findItem(R.id.refresh);
            assertFalse(refresh.isActionViewExpanded());

            // Expanded: the progress view shows until PLAYLIST_EXPANDED
            int mark = host.started.size();
            // The refresh click expands the item's action view at once, before any manager work
            // has run.
            assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
            assertTrue(refresh.isActionViewExpanded());
            // Running the host lets the EXPAND be handled and its broadcast collapse the progress
            // view.
            host.run();
            assertEquals(List.of("EXPAND"), managerActions(host, mark));
            assertFalse(refresh.isActionViewExpanded());

            // The playlist source is gone: ERROR_EXPANDING stops the progress view
            server.remove("/playlist.m3u");
            menu.performIdentifierAction(R.id.refresh, 0);
            assertTrue(refresh.isActionViewExpanded());
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            // The source is restored so the restart cases below can expand.
            server.reset();

            // Restarted after a save, the screen loads its file (up to a day old)
            screen.stop();
            host.run();
            mark = host.started.size();
            screen.restart();
            host.run();
            Intent load = host.started.get(mark);
            assertTrue(load.getAction().endsWith(".action.LOAD"));
            // The max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
            assertEquals(86400000L, load.getLongExtra("fr.norvivan.sihrg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
            assertEquals(List.of("LOAD"), managerActions(host, mark));

            // Restarted after an expand that was not saved, it expands again
            screen.stop();
            host.run();
            // Writing EXPANDED as the STATUS makes the last expand look unsaved, so the restart
            // expands instead of loading.
            host.app.getSharedPreferences("fr.norvivan.sihrg." + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
            mark = host.started.size();
            screen.restart();
            host.run();
            assertEquals(List.of("EXPAND"), managerActions(host, mark));
            screen.pause().stop().destroy();
            host.run();
        }
    }
}
