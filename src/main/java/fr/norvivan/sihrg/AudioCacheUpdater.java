/*
 * An IntentService that handles one SET_DOWNLOADED request at a time on its worker thread. For
 * each request it finds the cache map for a named file, marks the key as downloaded and saves the
 * map back, then replies with a local broadcast carrying the request's extras. onStartCommand goes
 * to the foreground on newer Android versions, and onDestroy cancels the current load or save
 * through the shared signal.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the service's current one, on a worker
 * thread. The map is the one published with putCache under the file name, or else the file's
 * saved records (none when the file does not exist yet). The map is saved back to the file, and
 * the reply (SAVED, CANCELLED or ERROR) carries the request's extras: KEY, PATH and the autoplay
 * extras the service acts on.
 */
public class AudioCacheUpdater extends IntentService {
    private final static String ACTION_PREFIX = AudioCacheUpdater.class.getPackage().getName() + ".AudioCacheUpdater";
    // Actions to handle
    private final static String ACTION_SET_DOWNLOADED = ACTION_PREFIX + ".action.SET_DOWNLOADED";

    // Broadcast messages
    private final static String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.SAVED";
    private final static String BROADCAST_CANCELLED = ACTION_PREFIX + ".broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private final static String EXTRA_AUDIO_CACHE_FILENAME = "fr.norvivan.sihrg.extra.AUDIO_CACHE_FILENAME";
    private final static String EXTRA_KEY = "fr.norvivan.sihrg.extra.KEY";

    /**
     * AudioCacheService creates this channel before it starts the updater.
     */
    private final static String CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheSaver's id, so both services can be in the foreground at once with
     * their own notifications.
     */
    private final static int NOTIFICATION_ID = 4302;

    /**
     * Set on the worker thread and cancelled from the main thread in onDestroy, hence volatile.
     */
    private volatile CancelSignal cancelSignal;

    private LocalBroadcastManager broadcaster;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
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
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so every start must be answered with
        // startForeground on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID,
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (!ACTION_SET_DOWNLOADED.equals(workIntent.getAction())) {
            // Any other action is dropped without a reply.
            return;
        }
        String filename = workIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = workIntent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;

        // A missing or empty file name or key goes straight to an ERROR reply; no file is read or
        // written.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            cancelSignal = new CancelFlag();
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A map made here has no listeners, so the changes below notify nobody; a
                    // published map tells its own listeners.
                    map = new AudioCacheMap(null);
                    try {
                        map.load(AudioCacheUpdater.this, filename, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // Nothing saved yet: the file starts with this record.
                    }
                }
                // A cancelled load leaves the new map empty, and saving it would overwrite the
                // file with this one record, so nothing is written then.
                if (!cancelSignal.isCancelled()) {
                    // With true, setDownloaded never deletes a file; only false does.
                    map.setDownloaded(key, true);
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    // Written under the same name it was read from, through save's temp file.
                    map.save(AudioCacheUpdater.this, filename, cancelSignal);
                }
                // Other IOExceptions, such as an unknown file version, skip this line and leave
                // ERROR.
                action = cancelSignal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent.getExtras() != null) {
            // The reply keeps KEY and the file name, so the receiver can tell which request it
            // answers.
            intent.putExtras(workIntent.getExtras());
        }
        broadcaster.sendBroadcast(intent);
    }
}
