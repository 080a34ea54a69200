/*
 * An IntentService that saves one published cache map to the private file named in the request and
 * answers with a local broadcast. onStartCommand puts the service in the foreground on newer
 * Android versions and queues the request. onHandleIntent then looks up the map on the worker
 * thread, saves it with a fresh cancel signal and replies. onDestroy cancels a save that is still
 * running.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map to its private file on a worker thread. AudioCacheService publishes the map
 * with putCache under the file name and starts this service with that name alone; the reply
 * (SAVED, CANCELLED or ERROR) carries the request's extras, so the name comes back with it.
 */
public class AudioCacheSaver extends IntentService {
    private final static String ACTION_PREFIX = AudioCacheSaver.class.getPackage().getName() + ".AudioCacheSaver";

    // Broadcast messages
    private final static String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast.SAVED";
    private final static String BROADCAST_CANCELLED = ACTION_PREFIX + ".broadcast.CANCELLED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * The extra AudioCacheService puts the file name in; the whole extras bundle goes back with
     * the reply.
     */
    private final static String EXTRA_FILENAME = "fr.norvivan.sihrg.extra.FILENAME";

    /**
     * AudioCacheService creates this channel before it starts the saver.
     */
    private final static String CHANNEL_ID = "audio_cache";
    /**
     * Differs from AudioCacheUpdater's id, so the two services' foreground notifications stay
     * apart.
     */
    private final static int NOTIFICATION_ID = 4301;

    /**
     * Written on the worker thread in onHandleIntent and cancelled from the main thread in
     * onDestroy, hence volatile.
     */
    private volatile CancelSignal cancelSignal;

    private LocalBroadcastManager broadcaster;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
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
            // save checks the signal between records, so a running save stops at the next one and
            // deletes its temp file.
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
        // Queues the intent for onHandleIntent on the worker thread; IntentService stops itself
        // once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String filename = workIntent.getStringExtra(EXTRA_FILENAME);
        // Null for an empty name or a name with no published map.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is published or save throws.
        String action = BROADCAST_ERROR;

        if (map != null) {
            cancelSignal = new CancelFlag();
            try {
                map.save(AudioCacheSaver.this, filename, cancelSignal);
                // save returns normally when cancelled, so only the signal tells CANCELLED from
                // SAVED.
                action = cancelSignal.isCancelled() ? BROADCAST_CANCELLED : BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (workIntent.getExtras() != null) {
            intent.putExtras(workIntent.getExtras());
        }
        // Sent through LocalBroadcastManager, so only receivers in this process get it.
        broadcaster.sendBroadcast(intent);
    }
}
