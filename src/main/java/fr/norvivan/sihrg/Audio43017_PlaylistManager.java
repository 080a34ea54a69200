/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file, EXPAND adds tracks taken from four string-array resources to the last playlist,
 * and SAVE writes the last playlist to a file. Each step records a PlaylistStatus in private
 * shared preferences, where other components poll it through the static is* checks. Each step also
 * reports its result as a local broadcast, and the error variants carry the status name. The
 * static lastPlaylist links the steps: a successful load or expand replaces it, and expand and
 * save read it. CANCEL is acted on in onStartCommand, which marks the current loader and expander
 * cancelled and sets a flag that later steps check.
 */
package fr.norvivan.sihrg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio43017_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names share this prefix, and getActionPrefix returns it to other
     * classes; extras use the separate EXTRA_PREFIX.
     */
    private final static String ACTION_PREFIX = "fr.norvivan.sihrg.Audio43017.PlaylistManager.";
    private final static String EXTRA_PREFIX = "fr.norvivan.sihrg.PlaylistManager.";
    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS" and readStatus reads it back.
     */
    private final static String PREFERENCES_NAME = "fr.norvivan.sihrg.Audio43017.PlaylistManager";

    // Actions to handle
    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasted messages
    private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    // Data for ACTION_LOAD
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * LOAD reads this with DEFAULT_MAX_AGE_MILLISECS as the fallback when it is absent; a value of
     * zero or less turns off the age check in loadPlaylist.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // One day
    private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Data for ACTION_EXPAND
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Datas for BROADCAST_*
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Written on the worker thread by setStatus and read in onDestroy on the main thread, hence
     * volatile; other components see the preferences copy, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and checked by LOAD and EXPAND; no code here resets it, so
     * it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save and reached from the main thread by onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance within the process; a successful load or
     * expand replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcaster;

    //==============================================================================================
    // Constructors
    //==============================================================================================
    public Audio43017_PlaylistManager() {
        super(Audio43017_PlaylistManager.class.getSimpleName());
    }

    //==============================================================================================
    // Static factories
    //==============================================================================================
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so starting it queues an ACTION_LOAD request.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio43017_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero skips the staleness check, so a load from this intent reads the file
        // however old its timestamp is.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    //==============================================================================================
    // Monitors PlaylistManager status outside the Service
    //==============================================================================================
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences storage = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // With no stored status, as before the first setStatus, the result stays UNKNOWN; the
        // stored string always comes from name() in setStatus, so valueOf maps it back to the same
        // constant.
        if (storage != null && storage.contains("STATUS")) {
            String statusName = storage.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    //==============================================================================================
    // Private methods
    //==============================================================================================
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before opening, so the age is measured against the moment the load
                // began.
                long millisNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open returns null with the status left at LOADING, and
                // onHandleIntent then reports CANCELLED_LOADING; a failed open returns null with
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example with the one-day default of 86400000: a timestamp 90000000 ms before now
                // gives an age above the limit, so the file is marked STALE and not read; a
                // timestamp in the future gives a negative age and is also STALE.
                long playlistAge = millisNow - loader.timestamp;

                // We may need a newer playlist
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                }
                else {
                    // Only this branch reads the body, sets FRESH and hands the playlist to
                    // AudioService before onHandleIntent broadcasts it.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors, so the not-loaded broadcast
                // carries NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        try {
            // A null playlist, as when SAVE runs before any load, or a missing filename ends here
            // with an error broadcast.
            if (playlist == null || filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }

            // On the expand-then-save path the status is still EXPANDED at this point; onDestroy
            // looks for SAVING to leave a save uncancelled.
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onStartCommand and onDestroy can reach the loader while it
            // saves.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Store status for other Activities/Services to read without having to use Messages
        SharedPreferences storage = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus from another component after this
                // call returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status was set last, so each caller sets the failure status before
        // calling.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    //==============================================================================================
    // Lifecycle methods
    //==============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because the broadcasts are sent from onHandleIntent, which runs only after
        // onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel saving, we don't want to loose changes
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander still started or running is cancelled; EXPAND then reports
        // CANCELLED_EXPANDING if it reaches its cancellation check.
        if (expander != null && (expander.isStarted() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread, one intent at a time in arrival order.
        if (null == intent)
            return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before validation, so the persisted status shows LOADING even for a request that
            // fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Intents from newLoadIntent carry 0 here; the one-day default applies only when the
            // extra is absent.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after the load whatever its outcome, so a cancel that arrived during the
            // load takes precedence over any playlist or failure status.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Stale, missing, failed and unreadable files all end here, and the status extra tells
            // them apart.
            if (playlist == null) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
            else if (playlist != null) {
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so receivers can fetch the playlist with
                    // getLastPlaylist.
                    lastPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            if (lastPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = lastPlaylist.id;
            Playlist expanded = null;

            // Each id falls back to 0 when absent, so the caller must supply all four for
            // getStringArray to find its arrays.
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only the empty string is excluded, so a null filename with the flag set still counts
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastPlaylist.id);
                return;
            }
            else if (lastPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist takes the last playlist's id and title here, and the lines
                    // below copy its other header fields.
                    expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);
                    if (expander != null) {
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] files = resources.getStringArray(filesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.description = lastPlaylist.description;
                        expander.version = lastPlaylist.version;
                        expander.author = lastPlaylist.author;
                        expander.language = lastPlaylist.language;

                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If cancelled, leave expander as is
            if (expander != null && expander.isCancelled()) {
                // lastPlaylist is not replaced on this path, so a later SAVE still writes the
                // unexpanded playlist.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before lastPlaylist is replaced and the broadcast goes out.
                AudioService.onPlaylistExpanded(expanded);

                if (expanded != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    lastPlaylist = expanded;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // The save runs within the same request, so its SAVING, SAVED or ERROR_SAVING
                // status replaces EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            }
            else {
                // Reached when getResources returns null or build returns null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Writes whatever lastPlaylist holds: the result of the last successful load or
            // expand, or the value given to setLastPlaylist.
            savePlaylist(lastPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Not doing anything here, instead using onStartCommand() for immediate cancellation, onHandleIntent() is only called when the IntentService item is pulled from the queue.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it waits in the worker queue, so
        // CANCEL can reach a load or expand already in progress.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping leads to onDestroy, which repeats the cancellation for a loader or
                // expander still running.
                stopSelf();
            }
        }
        // super still queues CANCEL, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
