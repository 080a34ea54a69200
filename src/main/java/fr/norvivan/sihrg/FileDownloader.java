/*
 * Runs download requests, which arrive as intents, one at a time on the IntentService worker
 * thread, fetching a URL into a file through FileFetcher. Listeners learn the outcome through
 * local broadcasts: DOWNLOADING before the fetch, PROGRESS from ProgressReporter, then DOWNLOADED,
 * CANCELLED or ERROR. Each broadcast carries the request's extras plus the source URL, so a
 * listener can match it to its request. CANCEL intents are handled in onStartCommand on the main
 * thread before being queued, and onDestroy also cancels. Both set volatile cancelled flags on the
 * service and on the current ProgressReporter, which the worker thread reads. broadcastManager
 * must be set in onCreate before any broadcast is sent.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_ERROR = "fr.norvivan.sihrg.FileDownloader.broadcast.ERROR";
    public static final String ACTION_PROGRESS = "fr.norvivan.sihrg.FileDownloader.broadcast.PROGRESS";

    public static final String ACTION_DOWNLOADED = "fr.norvivan.sihrg.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "fr.norvivan.sihrg.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_DOWNLOADING = "fr.norvivan.sihrg.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_CANCEL = "fr.norvivan.sihrg.FileDownloader.action.CANCEL";
    public static final String EXTRA_FROM_URI = "fr.norvivan.sihrg.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "fr.norvivan.sihrg.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "fr.norvivan.sihrg.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "fr.norvivan.sihrg.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "fr.norvivan.sihrg.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "fr.norvivan.sihrg.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "fr.norvivan.sihrg.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "fr.norvivan.sihrg.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "fr.norvivan.sihrg.extra.TIMESTAMP";

    /**
     * Set in onCreate; every broadcast goes through this app-local manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and onDestroy, read on the worker thread after
     * downloadFile returns; volatile makes the write visible there.
     */
    private volatile boolean cancelled;
    /**
     * Holds the URL and timestamp of the request being handled, so onStartCommand can check
     * whether a CANCEL targets it.
     */
    private volatile String sourceUrl;
    private volatile long timestamp;
    /**
     * Replaced for each download and read by onStartCommand and onDestroy, so a cancel reaches the
     * fetch in progress.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is missing or an IOException occurred
     * (ERROR already broadcast). When destPath is a directory, the file name is guessed from the
     * URL, and a failed guess throws IllegalArgumentException to the caller.
     */
    private File downloadFile(String sourceUrl, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intentCopy) {
        if (sourceUrl == null || destPath == null) {
            return null;
        }

        File result = new File(destPath);
        if (result.isDirectory()) {
            String filename = URLUtil.guessFileName(sourceUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            result = new File(result, filename);
        }

        // An existing file with overwrite off counts as success without fetching or a DOWNLOADING
        // broadcast, so onHandleIntent still reports DOWNLOADED.
        if (!overwrite && result.exists()) {
            return result;
        }

        // Non-reference-counted, so one release frees it however many times it was acquired; the
        // finally block releases it only if acquire succeeded.
        WifiManager.WifiLock lock = ((WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Download without the lock if it cannot be acquired.
                    e.printStackTrace();
                }
            }

            // Rewritten to the resolved file so DOWNLOADING reports the real target, including a
            // guessed file name.
            destPath = result.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intentCopy != null) {
                // Request extras are copied first so the FROM_URI and TO_PATH put below override
                // any values they contain.
                broadcastIntent.putExtras(intentCopy.getExtras());
            }
            broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUrl);
            broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, destPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Stored in the field before fetching so a cancel arriving during the fetch can flag
            // this reporter.
            progressListener = new ProgressReporter(sourceUrl, new Intent(intentCopy));
            // The reporter's onProgress return value is the only way the cancelled flag is passed
            // to the fetch.
            FileFetcher.fetch(sourceUrl, result, acceptHeader, unacceptableMimeTypes, progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(sourceUrl, e.getMessage(), intentCopy);
            return null;
        } finally {
            // isHeld guards the case where acquire threw and the lock was never taken.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
        return result;
    }

    private void broadcastCancelled(String sourceUrl, Intent intentCopy) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentCopy != null && intentCopy.getExtras() != null) {
            broadcastIntent.putExtras(intentCopy.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUrl);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String sourceUrl, String errorMessage, Intent intentCopy) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intentCopy != null && intentCopy.getExtras() != null) {
            broadcastIntent.putExtras(intentCopy.getExtras());
        }
        broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUrl);
        broadcastIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // From here on onProgress returns true, and onHandleIntent reports CANCELLED once
        // downloadFile returns.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; queued here as well, it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals for cancel matching; a missing timestamp becomes 0,
        // which matches any cancel.
        this.sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String destPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (this.sourceUrl == null || destPath == null) {
            broadcastError(this.sourceUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File result = downloadFile(this.sourceUrl, destPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a cancelled download reports CANCELLED even when a file
        // was returned.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUrl, intent);
            return;
        }

        // A null result means ERROR was already broadcast, so nothing more is sent.
        if (result != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, this.sourceUrl);
            broadcastIntent.putExtra(FileDownloader.EXTRA_TO_PATH, result.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips cancel handling and goes straight to super.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String sourceUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero on either side matches; otherwise the cancel must not predate the
                // download. Example: running 1500, cancel 1000 is ignored, cancel 2000 cancels.
                boolean matchesTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A null URL cancels whatever is running; an empty URL never matches. A
                // non-matching cancel does nothing here and is ignored later by onHandleIntent.
                if (sourceUrl == null || (sourceUrl.length() > 0 && sourceUrl.equals(this.sourceUrl) && matchesTimestamp)) {
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // CANCELLED goes out immediately; onHandleIntent sends another once a running
                    // download returns.
                    broadcastCancelled(this.sourceUrl, intent);
                    stopSelf();
                }
            }
        }

        // Super queues every intent, CANCEL ones included, which is why onHandleIntent returns
        // early for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One per download; holds the URL and a copy of the request intent so each PROGRESS carries
     * the request's extras.
     */
    private final class ProgressReporter implements FileFetcher.ProgressCallback {
        private String sourceUrl;
        private long totalBytes;
        private Intent requestIntent;
        /**
         * Set from the main thread and read on the fetch thread in onProgress.
         */
        volatile boolean cancelled;

        ProgressReporter(String sourceUrl, Intent requestIntent) {
            this.sourceUrl = sourceUrl;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * @return The number of bytes between progress notifications: 5% of the total size,
         * but at least 2 MiB.
         */
        @Override
        public final int getNotifyThreshold() {
            // Example: a 100 MB total gives 5 MB. A 10 MB total gives 0.5 MB, so 2 MiB is used. An
            // unset total of 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        /**
         * Broadcasts the progress unless the download was cancelled.
         *
         * @param progressValue Number of bytes fetched so far.
         * @return true if the download should stop.
         */
        @Override
        public final boolean onProgress(long progressValue) {
            if (!this.cancelled) {
                broadcastProgress(this.sourceUrl, progressValue, this.totalBytes, this.requestIntent);
            }
            return this.cancelled;
        }

        private void broadcastProgress(String sourceUrl, long progressBytes, long totalBytes, Intent intentCopy) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intentCopy != null) {
                broadcastIntent.putExtras(intentCopy.getExtras());
            }
            broadcastIntent.putExtra(FileDownloader.EXTRA_FROM_URI, sourceUrl);
            broadcastIntent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
