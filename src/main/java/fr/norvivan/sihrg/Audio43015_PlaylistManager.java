/*
 * Background service that loads, expands and saves the shared playlist, one queued request at a
 * time on the IntentService worker thread, and reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static readStatus helpers can answer from other components. A loaded or expanded playlist is
 * kept in a static field that getCurrentPlaylist exposes and that ACTION_EXPAND and ACTION_SAVE
 * use as their input, so one of them must have stored a playlist first. Cancel requests act in
 * onStartCommand on the main thread while the work runs on the worker.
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
 * Handles all playlist manipulation state, such as loading, saving, etc.
 */
public class Audio43015_PlaylistManager extends IntentService {
	
	/**
	 * Private preferences file; within this class only the status key is written to it.
	 */
	private static final String PREFS_NAME = "fr.norvivan.sihrg.Audio43015.PlaylistManager";
	private static final String PREFIX = "fr.norvivan.sihrg.Audio43015.PlaylistManager.";
	/**
	 * Extras use their own prefix, different from the one shared by actions and broadcasts.
	 */
	private static final String EXTRA_PREFIX = "fr.norvivan.sihrg.PlaylistManager.extra.";
	
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Error broadcasts carry the status name and, when known, the filename or playlist id.
	 */
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Process-wide: set after a successful load or expand and read as the source for expanding and
	 * saving.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written by setStatus; the broadcasts read it to report how a step ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while the
	 * worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once a cancel request sets this, later loads and expands handled by this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio43015_PlaylistManager() {
		// IntentService names its worker thread after the class.
		super(Audio43015_PlaylistManager.class.getSimpleName());
	}//Audio43015_PlaylistManager
	
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file loads however old
     * it is.
     */
    static final Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
        		Audio43015_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static final String getPrefix() {
    	return PREFIX;
    }//getPrefix

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }//getCurrentPlaylist
    
    static final void setCurrentPlaylist(final Playlist theCurrentPlaylist) {
        Audio43015_PlaylistManager.currentPlaylist = theCurrentPlaylist;
    }
    
    /**
     * Gives UNKNOWN when no status was ever stored; otherwise it maps the stored enum name back
     * with valueOf.
     */
    static final PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }//readStatus

    static final boolean isExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }//isExpanding
    
    /**
     * Each helper reads the persisted status afresh, so it reflects the last setStatus commit,
     * even from another component.
     */
    static final boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }//isLoadingOrExpanding
    
    static final boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }//isSavingOrExpanding
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this app-local manager, not the system-wide broadcast
		// mechanism.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}//onCreate

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or a build is cancelled when the service is
		// destroyed.
		if ((status != PlaylistStatus.SAVING) && (playlistIo != null) &&
				(playlistIo.isStarted() || playlistIo.isRunning())) {
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}//onDestroy
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, applies only when
				// the extra is missing; createLoadIntent always passes 0.
				final long maxAgeInMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeInMS);
					// Cancellation is checked before the result, so a playlist read just before a
					// cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || 
							(playlistIo != null && playlistIo.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver that calls getCurrentPlaylist
							// sees the new playlist.
							setCurrentPlaylist(newPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename fails here without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever the last load or expand stored; with none stored,
				// it goes straight to ERROR_EXPANDING.
				final Playlist smallPlaylist = currentPlaylist;
				if (smallPlaylist != null) {
					final String playlistIdForBroadcast = smallPlaylist.id;
					Playlist newPlaylist = null;
					// Each resource ID is 0 when its extra is absent; the four arrays go to
					// addTracks together.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than the empty string. A null
					// filename still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this request ran ends it here, before anything is
					// built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, smallPlaylist.id);
						return;
					} else if (smallPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel request or onDestroy can stop the
							// build.
							expander = new Playlist.PlaylistBuilder(smallPlaylist.id,
									smallPlaylist.title);
							if (expander != null) {
								final String[] filePaths = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The small playlist's header fields are copied, so only the track
								// list differs in the result.
								expander.description = smallPlaylist.description;
								expander.version = smallPlaylist.version;
								expander.author = smallPlaylist.author;
								expander.imageUrl = smallPlaylist.imageUrl;
								newPlaylist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A build cancelled midway is reported as cancelled even if build returned a
					// playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistIdForBroadcast);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the expanded playlist before the current
						// playlist is replaced.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast for the same reason as after a load.
							setCurrentPlaylist(newPlaylist);
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs on this worker thread right after the broadcast, moving
						// the status to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistIdForBroadcast);
					}
				} else {
					// No current playlist, so the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}//onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because the worker takes intents in order and would
			// reach the cancel only after the current task ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			} 
		}
	    // The intent is still passed on, so it is queued and reaches onHandleIntent, where
	    // ACTION_CANCEL does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}//onStartCommand
	
	/**
	 * Reads the status field when sending, so callers set the status before calling this.
	 */
	private final void broadcastError(final String playlistFilename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}//broadcastError
	
	/**
	 * Returns null on cancel, failure, staleness or a missing file. The status set along the way
	 * tells the caller which one happened, except a cancel, which leaves the status at LOADING.
	 */
	private final Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
        	try {
        		// The time is taken before open, so the age is measured from the start of the
        		// request.
        		final long currentTime = System.currentTimeMillis();
        		playlistIo.open(this, playlistFilename);
        		// A cancelled open returns null, which the caller reports as CANCELLED_LOADING.
        		if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
        			if (playlistIo.hasFailed()) {
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			}
        			return playlist;
        		}
	    		// Example with the one-day limit: a timestamp 90,000,000 ms before now gives age
	    		// 90,000,000 > 86,400,000, so STALE. A timestamp after now gives a negative age,
	    		// which is also STALE.
	    		final long age = currentTime - playlistIo.timestamp;
	    		final boolean isStale = (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis));
	            if (isStale) {
	            	setStatus(PlaylistStatus.STALE);
	    			return null;
	            }
				// Reached only when the file is fresh; AudioService learns of the playlist before
				// the caller publishes it.
				playlist = playlistIo.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
        	} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}//loadPlaylist
	
	private final void savePlaylist(final Playlist playlist, final String playlistFilename) {
		// A null playlist or a null or empty filename ends with ERROR_SAVING and an error
		// broadcast before any file work.
		if ((playlist == null) || (playlistFilename == null) || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in playlistIo so a cancel request can reach it; onDestroy leaves it alone while
			// the status is SAVING.
			playlistIo = new Playlist.PlaylistLoader(playlist);
	        if (playlistIo != null) {
	        	try {
					playlistIo.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}//savePlaylist
	
	/**
	 * Updates the field first, then persists the name with commit, which writes synchronously, so
	 * a readStatus right after sees it.
	 */
	private final void setStatus(final PlaylistStatus theStatus) {
		status = theStatus;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
	}//setStatus
	
}//class Audio43015_PlaylistManager
