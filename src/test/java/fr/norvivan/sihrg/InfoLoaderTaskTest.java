/*
 * Runs InfoLoaderTask against the local server and records which callback it reached: onInfoLoaded
 * with the parsed ShoutcastInfo, or onLoadError with the page text and a status. The test changes
 * what /7.html answers and checks a good parse, then the -1, -3 and -2 statuses in turn. tearDown
 * restores the default pages for later tests.
 */
package fr.norvivan.sihrg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules track info rests on: how InfoLoaderTask reads a Shoutcast /7.html page, and the
 * status it reports for each kind of failure.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoLoaderTaskTest {
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.reset();
    }

    @Test
    public void parsesThePageOrReportsWhatWentWrong() {
        // The page's host and port come from the stream's URL; the title keeps its commas and is unescaped
        server.put("/7.html", "text/html", "<HTML><BODY> 3, 0, 5, 50, 2, 64, Artist, The &amp; Song </BODY></HTML>");
        Object[] result = load(LocalServer.BASE + "/any/stream");
        ShoutcastInfo info = (ShoutcastInfo) result[0];
        // The first six comma-separated fields are numbers in this order; everything after the
        // sixth comma, commas included, is the title.
        assertEquals("3 0 5 50 2 64 Artist, The & Song", info.currentListeners + " " + info.online + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());

        // -1: a page with a field that is not a number, or too few fields; the page is handed back
        for (String page : new String[]{"1,1,x,4,5,6,Song", "1,1,3,4,5,6"}) {
            server.put("/7.html", "text/plain", page);
            result = load(LocalServer.BASE + "/stream");
            // result[1] is the raw page and result[2] the status, compared together in one string.
            assertEquals(page + " -1", result[1] + " " + result[2]);
        }
        // -3: another HTTP status
        server.remove("/7.html");
        result = load(LocalServer.BASE + "/stream");
        // With the path removed, the server answers 404.
        assertEquals(-3, result[2]);
        // -2: no server there, or no URL at all
        for (String url : new String[]{"http://127.0.0.1:9/stream", "not a url"}) {
            result = load(url);
            // When no page was fetched, there is no content to hand back.
            assertNull(result[1]);
            assertEquals(-2, result[2]);
        }
    }

    /** Runs the task; {info} on success, {null, content, status} on an error. */
    private static Object[] load(String url) {
        // The one-slot array lets the anonymous callback store a result that the await lambda can
        // read; a non-null slot means the task finished either way.
        final Object[][] result = new Object[1][];
        new InfoLoaderTask(new InfoLoaderTask.Callback() {
            @Override
            public void onInfoLoaded(ShoutcastInfo info) {
                result[0] = new Object[]{info};
            }

            @Override
            public void onLoadError(String content, int status) {
                result[0] = new Object[]{null, content, status};
            }
        }).execute(url);
        // If neither callback fires within 10 s, await fails with "timed out".
        Host.await(() -> result[0] != null);
        return result[0];
    }
}
