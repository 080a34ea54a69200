/*
 * Runs playlist work on a background queue: loading a stored playlist, expanding the current
 * playlist with tracks listed in string-array resources, and saving a playlist to a file. The
 * action of each request Intent picks the branch taken in onHandleIntent, and results go out as
 * local broadcasts that carry the file name, the playlist id or the status name. Every status
 * change is also written to private shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can be queried from any context without a service instance. The
 * loaded or expanded playlist is kept in a static field that expand and save requests read, so
 * those requests depend on an earlier load or setCurrentPlaylist call. A cancel request takes
 * effect in onStartCommand, before the queue reaches it.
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

public class Audio43016_PlaylistManager extends IntentService {

    //region Propriétés

    private static final String ACTION_PREFIX = "fr.norvivan.sihrg.Audio43016.PlaylistManager.";

    /**
     * Preference key under which setStatus stores the status enum name and getStatus reads it
     * back.
     */
    private static final String PREFS_KEY_STATUS = "STATUS";

    //Extras
    private static final String EXTRA_FILENAME =
            "fr.norvivan.sihrg.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "fr.norvivan.sihrg.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "fr.norvivan.sihrg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "fr.norvivan.sihrg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "fr.norvivan.sihrg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "fr.norvivan.sihrg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            "fr.norvivan.sihrg.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "fr.norvivan.sihrg.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in error and not-loaded broadcasts so receivers can tell failure
     * causes apart.
     */
    private static final String EXTRA_STATUS =
            "fr.norvivan.sihrg.PlaylistManager.extra.STATUS";

    //Actions
    private static final String ACTION_LOAD =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.action.CANCEL";

    //Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.ERROR";

    /**
     * Static so the playlist outlives a service instance; expand and save requests read it through
     * getCurrentPlaylist, and load and expand replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; load and expand check it after or before
     * their work.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by load and save, so a save replaces the loader left behind by an earlier load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    //endregion

    //region Construction

    public Audio43016_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio43016_PlaylistManager");
    }

    //endregion

    //region Chargement

    static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit load request; its max age of 0 makes loadPlaylist accept the stored
        // playlist whatever its age, overriding the one-day default read in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio43016_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file, compares its timestamp with maxAge and reads it only when fresh enough; it
     * returns null for stale, missing, failing or cancelled loads and leaves the reason in status.
     * Example: with maxAge 86400000 and a file stamped 90000000 ms ago, age exceeds the limit, so
     * the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader == null) {
            return null;
        }
        try {
            // Taken before open, so the age is measured from the moment the load began.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistLoader.open(this, fileName);
            // After a failure the check below skips reading, and the method falls through to
            // return null with ERROR_LOADING kept.
            if (this.playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                // A timestamp ahead of the clock gives a negative age, which is rejected as STALE
                // whenever maxAge is positive.
                long age = currentTimeMillis - this.playlistLoader.timestamp;
                // A non-positive max age accepts a playlist of any age
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    Playlist playlist = this.playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears of the playlist before the loaded broadcast goes out from
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);

                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // A cancelled open returns null, which the caller reports as CANCELLED_LOADING.
            return null;
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; reversing the order would report
            // missing files as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    //endregion

    //region Statut

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in setStatus, or readers would see only
        // UNKNOWN.
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences
                        ("fr.norvivan.sihrg.Audio43016.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a current constant
            // name, for example after a constant is renamed.
            return PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }


    /**
     * Uses commit, which writes synchronously, so a getStatus call made after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences
                ("fr.norvivan.sihrg.Audio43016.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    //endregion

    //region Etat

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sends the current status name; a null file name or id is left out, so receivers must expect
     * either extra to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    //endregion

    //region Sauvegarde

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or an empty or null name ends here with ERROR_SAVING, before any loader
        // is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist for writing and replaces any loader from a load; onDestroy leaves it
        // alone while the status is SAVING.
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            boolean saved;
            try {
                this.playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(intent);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
            // The flag lets the error status and broadcast run only when save threw.
            if (saved) {
                return;
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    //endregion

    //region Tâches de fond

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so it reflects the last change made by any service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and also as saving in isSaving below.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result and error path sends through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an interrupted load as cancelled, unless a save is under way or the loader is idle
        // or absent; an expander still started or running is cancelled the same way.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this
                .playlistLoader.isStarted() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isStarted() && !this
                .playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    //region Intents et actions

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; requests from createLoadIntent
                // carry 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over a finished load: the playlist is dropped, current is not
                // replaced and only an error broadcast is sent.
                if (this.cancelled || ((this.playlistLoader != null && this
                        .playlistLoader.isCancelled()) || (this.playlistExpander != null && this
                        .playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so receivers calling getCurrentPlaylist see the new
                    // playlist.
                    setCurrentPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // A missing extra yields id 0, for which getStringArray throws
                    // Resources.NotFoundException rather than returning an empty array.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty name blocks the save; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName) &&
                            intent.getBooleanExtra
                                    (EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the current id and title, and the remaining
                            // metadata is copied field by field below.
                            this.playlistExpander = new Playlist.PlaylistBuilder
                                    (currentPlaylist.id, currentPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = currentPlaylist.description;
                                this.playlistExpander.language = currentPlaylist.language;
                                this.playlistExpander.author = currentPlaylist.author;
                                this.playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                // Tracks come from the four arrays read above, and build produces
                                // the playlist that replaces the current one.
                                expanded = this.playlistExpander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A cancel that lands during building is reported as CANCELLED_EXPANDING even
                    // when build returned a playlist.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {

                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told before the expanded broadcast, as with loading.
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the current playlist, so later save requests write the
                                // expanded version.
                                setCurrentPlaylist(expanded);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                this.broadcastManager.sendBroadcast(expandedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Runs after the EXPANDED broadcast, moving the status on to
                                // SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expanded, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylist.id);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so the error carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or a missing name ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    //endregion

    //region Overrides

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then applies the same cancellation to any loader
            // or expander still started or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    //endregion

}
