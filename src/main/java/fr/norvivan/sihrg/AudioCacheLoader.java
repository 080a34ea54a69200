/*
 * Loads an AudioCacheMap from a named file on the IntentService worker thread and stores it in
 * AudioCacheService under that filename. It reports the outcome as a local broadcast: LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR, each carrying the extras of the request that caused it. A
 * CANCEL intent is handled in onStartCommand as it arrives: it triggers the signal of the current
 * load and stops the service. onDestroy triggers that signal as well.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The prefix comes from the package name, giving actions like
     * "fr.norvivan.sihrg.AudioCacheLoader.broadcast.LOADED". Moving the class changes every
     * action name.
     */
    private final static String ACTION_PREFIX = AudioCacheLoader.class.getPackage().getName() + ".AudioCacheLoader";
    // Actions to handle
    private final static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Broadcast messages
    private final static String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast.LOADED";
    private final static String BROADCAST_CANCELLED = ACTION_PREFIX + ".broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private final static String BROADCAST_FILE_NOT_FOUND = ACTION_PREFIX + ".broadcast.FILE_NOT_FOUND";

    /**
     * The name of the cache file to load, in the app's private files.
     */
    private final static String EXTRA_FILENAME = "fr.norvivan.sihrg.extra.FILENAME";

    /**
     * Each load gets a new signal; volatile because onStartCommand and onDestroy read it on the
     * main thread while the worker thread writes it.
     */
    private volatile CancelSignal cancelSignal;

    private LocalBroadcastManager broadcaster;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    //==============================================================================================
    // Lifecycle methods
    //==============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            // A load still running finds its signal cancelled after load returns and reports
            // CANCELLED.
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A CANCEL was handled in onStartCommand; queued here as well, it is no load request.
        if (ACTION_CANCEL.equals(workIntent.getAction()))
            return;
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty name gets an error broadcast and no load.
        if (filename == null || (filename != null && filename.length() <= 0)) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (workIntent == null || workIntent.getExtras() == null)
                broadcaster.sendBroadcast(intent);
            else {
                // Copying the request extras passes the filename key and any caller data back to
                // receivers.
                intent.putExtras(workIntent.getExtras());
                broadcaster.sendBroadcast(intent);
            }
            return;
        }

        cancelSignal = new CancelFlag();
        try {
            AudioCacheMap audioFileMap = new AudioCacheMap(null);
            // The signal is handed to load, and its state is checked again once load returns.
            audioFileMap.load(AudioCacheLoader.this, filename, cancelSignal);
            // A cancelled load returns without calling putCache, so AudioCacheService never
            // receives this map.
            if (cancelSignal.isCancelled()) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_CANCELLED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (workIntent != null)
                    intent.putExtras(workIntent.getExtras());

                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            // Only a load that finished without cancellation reaches the cache.
            AudioCacheService.putCache(filename, audioFileMap);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (workIntent != null)
                intent.putExtras(workIntent.getExtras());
            broadcaster.sendBroadcast(intent);
            return;

        } catch (FileNotFoundException e) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_FILE_NOT_FOUND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (workIntent != null) {
                intent.putExtras(workIntent.getExtras());
                broadcaster.sendBroadcast(intent);
            }
            else
                broadcaster.sendBroadcast(intent);
            return ;

        } catch (IOException e) {
            // Other I/O errors leave the try and reach the generic ERROR broadcast below.
            e.printStackTrace();
        }

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent == null)
            broadcaster.sendBroadcast(intent);
        else {
            intent.putExtras(workIntent.getExtras());
            broadcaster.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A CANCEL arriving with no load running finds no signal, or the signal of a finished
            // load, and only stops the service.
            if (action != null && action.equals(ACTION_CANCEL)) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
