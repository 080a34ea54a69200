/*
 * Checks FileFetcher and AudioCacheMap with no service involved. FileFetcher.fetch is called
 * straight against the local server with a recording ProgressCallback. This shows a 404 refused
 * with no file left, progress reported in steps, and a fetch stopped by the callback.
 * AudioCacheMap is driven through its setters and listeners, saved and loaded under cancelled and
 * live flags, merged with a second map and made to drop a download.
 */
package fr.norvivan.sihrg;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the downloads rest on: what FileFetcher refuses, when it reports progress and how it
 * stops; how AudioCacheMap saves, loads, merges and drops its records.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheRulesTest {
    private static final String URL = LocalServer.BASE + "/audio/track.mp3";

    /** Records the progress calls and stops at the call named by stopAt (0 for never). */
    private static final class Progress implements FileFetcher.ProgressCallback {
        /**
         * Byte counts in call order; the last one should equal the full length.
         */
        final List<Long> calls = new ArrayList<>();
        /**
         * Stays -1 until setTotalBytes runs.
         */
        long total = -1;
        final int threshold;
        final int stopAt;

        Progress(int threshold, int stopAt) {
            this.threshold = threshold;
            this.stopAt = stopAt;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }

        @Override
        public int getNotifyThreshold() {
            // Fails if the threshold is asked for before setTotalBytes has given the 65536-byte
            // length.
            assertEquals(65536, total);
            return threshold;
        }

        @Override
        public boolean onProgress(long bytes) {
            calls.add(bytes);
            // The add comes first, so the size is at least 1 and stopAt 0 never matches. With
            // stopAt 2, the fetch stops on the second call.
            return calls.size() == stopAt;
        }
    }

    @Test
    public void fetcherRefusesReportsAndStops() throws Exception {
        LocalServer.start().reset();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File to = new File(dir, "a.mp3");
        File temp = new File(dir, "a.mp3.tmp");
        // An error status is refused like a refused type (see FileDownloaderTest): nothing is left.
        try {
            FileFetcher.fetch(LocalServer.BASE + "/none.mp3", to, null, null, null);
            fail("404 taken");
        } catch (FileNotFoundException expected) {
            // The 404 surfaces as FileNotFoundException, and neither the target nor its .tmp file
            // remains.
            assertFalse(to.exists() || temp.exists());
        }

        // Progress is told each time the threshold is passed, then once at the end.
        Progress progress = new Progress(16384, 0);
        FileFetcher.fetch(URL, to, "audio/*", Collections.singletonList("text/html"), progress);
        assertEquals(65536, to.length());
        // The file ends under its final name, and the .tmp file is gone.
        assertFalse(temp.exists());
        assertEquals(65536L, (long) progress.calls.get(progress.calls.size() - 1));
        long last = 0;
        for (int i = 0; i < progress.calls.size() - 1; i++) {
            long step = progress.calls.get(i) - last;
            // Each report but the last comes 16384 to 24575 bytes after the one before. Example:
            // reports at 16384, 32768 and 49152 pass, and then 65536 closes.
            assertTrue("step " + step, step >= 16384 && step < 16384 + 8192);
            last = progress.calls.get(i);
        }
        // 65536 bytes at a 16384 threshold give at least three steps before the final report.
        assertTrue(progress.calls.size() >= 3);

        // A callback that says stop ends the fetch without a file.
        File stopped = new File(dir, "b.mp3");
        // A 1024-byte threshold would give many reports; the callback stops on the second.
        progress = new Progress(1024, 2);
        FileFetcher.fetch(URL, stopped, null, null, progress);
        assertEquals(2, progress.calls.size());
        assertFalse(stopped.exists() || new File(dir, "b.mp3.tmp").exists());
    }

    @Test
    public void cacheMapSavesLoadsMergesAndDrops() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> deletes = new ArrayList<>();
        // The delete listener records "url deleted" for each dropped file.
        AudioCacheMap map = new AudioCacheMap((url, path, deleted) -> deletes.add(url + " " + deleted));
        List<String> changes = new ArrayList<>();
        map.statusListener = (url, state) -> changes.add(state.name());
        map.setState(URL, CacheItem.CacheState.QUEUED);
        // The same state again, and on the next line the temp path set to its own value: neither
        // counts as a change.
        map.setState(URL, CacheItem.CacheState.QUEUED);
        map.setTempPath(URL, map.getTempPath(URL));
        map.setDownloaded(URL, true);
        map.setProgress(URL, 42);
        // Only real changes are told.
        assertEquals(3, changes.size());
        // Saved with no flag, so the save runs to the end; the reads below compare against this
        // file.
        map.save(context, "rules.dat", null);

        // A cancelled save keeps the file as it was; a cancelled load leaves the map as it was.
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress(URL, 7);
        other.save(context, "rules.dat", cancelled);
        // The cancelled save leaves no .tmp file behind, and rules.dat still holds the first map,
        // as the load below shows.
        assertFalse(context.getFileStreamPath("rules.dat.tmp").exists());
        AudioCacheMap read = new AudioCacheMap(null);
        read.load(context, "rules.dat", cancelled);
        // The cancelled load adds nothing to the empty map.
        assertFalse(read.isTracked(URL));
        // Every field of the first save comes back.
        read.load(context, "rules.dat", null);
        CacheItem item = read.getItem(URL);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertTrue(item.pinned);
        assertEquals(42, item.progress);
        assertEquals(map.getFilePath(URL), item.filePath);
        // setTempPath stored back what getTempPath gave, which is the file path plus .tmp.
        assertEquals(item.filePath + ".tmp", item.tempPath);

        // A merge takes the other map's record where both track a URL and keeps the rest.
        String two = LocalServer.BASE + "/audio/two.mp3";
        other.setProgress(two, 9);
        read.setProgress(LocalServer.BASE + "/kept.mp3", 5);
        read.mergeFrom(other);
        assertEquals(7, read.getItem(URL).progress);
        // URL's record now comes from other, which has progress 7 and no download, so isCached is
        // false.
        assertFalse(read.isCached(URL));
        assertEquals(9, read.getItem(two).progress);
        assertEquals(5, read.getItem(LocalServer.BASE + "/kept.mp3").progress);

        // Dropping a download removes its file and tells the delete listener.
        File file = new File(map.getFilePath(URL));
        // An empty file at the record's path lets the test see setDownloaded(false) remove it.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setDownloaded(URL, false);
        assertFalse(file.exists());
        assertFalse(map.isCached(URL));
        // One call, reporting true for the file that was removed.
        assertEquals(Collections.singletonList(URL + " true"), deletes);
    }
}
