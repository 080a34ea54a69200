package fr.norvivan.sihrg;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click handler for the transport and indicator buttons, and it is also
 * both the item-click and the context-menu listener of the PlaylistAdapter. refreshPlaylistView
 * passes `this` for each of those roles when it builds the adapter, so the row callbacks land in
 * onPlaylistItemClick and onPlaylistItemCreateContextMenu below.
 */
public class Audio43016 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Registered in onStart for the cache service's LOADED broadcast. It reacts only when the
     * loaded file is "audio_cache.dat", the name cacheConnection sets as the service's current
     * file. A load that finishes after the connection callback's own sync has started then
     * triggers a second pass, so rows reflect the merged cache data.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The cache file loads after the service connects on a fresh start: sync it again
            if ("audio_cache.dat".equals(intent.getStringExtra("fr.norvivan.sihrg.extra.FILENAME"))) {
                // Each call creates a new task, so a second LOADED broadcast runs another full
                // sync pass.
                startCacheSync();
            }
        }
    }

    /**
     * Builds and starts a fresh CacheSyncTask. The activity reference must be set before
     * execute(), because doInBackground reads every field through it. The cacheTask reference is
     * overwritten on each call, and onStop cancels whichever task it holds at that moment.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio43016.this;
        cacheTask.execute();
    }

    /**
     * Receives the playback service's state, position, now-playing text, track and error
     * broadcasts, which onStart subscribes to. Every action is dropped unless the service is bound
     * and holds the same list as this screen (isCurrentPlaylistActive), so playback started from a
     * different list leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action for the intent
            String actionName = intent.getAction();
            // If the playlist isn't active, don't react to the broadcast
            if (!Audio43016.this.isCurrentPlaylistActive()) return;
            // The state extra is converted with Enum.valueOf. A missing extra (null) throws
            // NullPointerException, and a name that matches no PlaybackState constant throws
            // IllegalArgumentException, so the service must send one of the constant names.
            if ("fr.norvivan.sihrg.broadcast.STATE_CHANGED".equals(actionName)) {
                String stateString = intent.getStringExtra("fr.norvivan.sihrg.extra.STATE");
                intent.getIntExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // Reset the progress display
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        Audio43016.this.setCurrentTime("0:00");
                        Audio43016.this.updatePlayPauseButtons(false);
                        Audio43016.this.stopBlinking();
                        // setTrackTitle mirrors the shown text into statusText. When the title
                        // currently shows the "no track" placeholder, it is kept. Any other title
                        // is blanked because nothing is playing.
                        if (statusText != null &&
                                !statusText.equals(Audio43016.this.getString(R.string.no_track))) {
                            // Clear title
                            Audio43016.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Set the track title early
                        if (audioService != null) {
                            // The title is taken from the service while it prepares, so the name
                            // appears before any audio starts and before refreshPlaybackUi runs on
                            // Playing.
                            Audio43016.this.setTrackTitle(audioService.getTrackTitle());
                        }
                        Audio43016.this.updatePlayPauseButtons(true);
                        Audio43016.this.stopBlinking();
                        // Reset the progress display
                        if (seekBar != null) seekBar.setProgress(0);
                        Audio43016.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi re-reads duration and position and starts the
                        // one-second progressUpdater loop, which needs isPlaying() to be true to
                        // keep rescheduling itself.
                        Audio43016.this.refreshPlaybackUi();
                        Audio43016.this.updatePlayPauseButtons(true);
                        Audio43016.this.stopBlinking();
                        break;
                    case Paused:
                        Audio43016.this.updatePlayPauseButtons(false);
                        // Start blinking the time display
                        if (blinkController != null) blinkController.start();
                        break;
                }
                // Notify the adapter so it can highlight the playing/paused track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // A full rebind lets each row redraw its playing or paused marker. recyclerView is
                // set in onCreate, before onStart registers this receiver.
                if (adapter != null) adapter.notifyDataSetChanged();
            }  // End of "STATE_CHANGED"
            else if ("fr.norvivan.sihrg.broadcast.POSITION_CHANGED".equals(actionName)) {
                // Update the seek bar
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi sets from getDuration(), and TimeFormat turns it into the
                    // m:ss label. A missing extra counts as 0, shown as the start of the track.
                    final int progress = intent.getIntExtra("fr.norvivan.sihrg.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    Audio43016.this.setCurrentTime(TimeFormat.format(progress));
                }
            }  // End of "POSITION_CHANGED"
            else if ("fr.norvivan.sihrg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName)) {
                String nowPlayingText = intent.getStringExtra("fr.norvivan.sihrg.extra.NOW_PLAYING_TEXT");
                // If there is no track information, show "no track"; if the service
                // is stopped while a title is shown, clear the title
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty or absent text is replaced by the localized "no track" placeholder,
                    // which other code compares against statusText to tell that nothing is titled.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(Audio43016.this.getString(R.string.no_track))) {
                    // Clear title
                    nowPlayingText = "";
                }

                // setTrackTitle also updates statusText, so the text survives a configuration
                // change through onSaveInstanceState.
                Audio43016.this.setTrackTitle(nowPlayingText);
            }  // End of "NOW_PLAYING_TEXT_CHANGED"
            else if ("fr.norvivan.sihrg.broadcast.TRACK_CHANGED".equals(actionName)) {
            }  // End of "TRACK_CHANGED"
            else if ("fr.norvivan.sihrg.broadcast.ERROR".equals(actionName)) {
                // An error message replaces the title, and statusText with it. A null message
                // leaves the display as it was.
                String errorMessage = intent.getStringExtra("fr.norvivan.sihrg.extra.ERROR_MESSAGE");
                // Show the error message
                if (errorMessage != null) Audio43016.this.setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt
     * Audio43016_PlaylistManager.getCurrentPlaylist(), a list held in a static slot on the manager
     * rather than in the intent. NOT_LOADED falls back to rebuilding the list by expansion. ERROR
     * stops the refresh spinner only when the failure was during expansion, the one operation that
     * starts it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action for the intent
            String actionName = intent.getAction();
            if ("fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName)) {
                // Update the service only if it is bound and doesn't hold another playlist
                boolean isNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The saved modes from preferences override whatever modes the loaded file
                // carried. A user's shuffle or repeat choice therefore outlives reloads.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio43016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistFromBroadcast may already hand the list to the service while
                    // keeping its current track. The isNewPlaylist block below sets it again and
                    // resets startIndex.
                    Audio43016.this.setPlaylistFromBroadcast(playlist);
                    // Refresh the view
                    refreshPlaylistView();
                    Audio43016.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio43016.this.updateRepeatIndicator(getSavedRepeatMode());
                    // Save the playlist
                    savePlaylist();
                    // If the service is connected, update the playlist
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 each time this screen gives the service a list.
                        audioService.startIndex = 0;
                    }
                    Audio43016.this.refreshPlaybackUi();
                    // Start blinking the time display
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }
            } else if ("fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName)) {
                // Playlist could not be loaded; expand it
                Audio43016.this.expandPlaylist();
            } else if ("fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName)) {
                // Update the service only if it is bound and doesn't hold another playlist
                boolean isNewPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio43016_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike LOADED, no savePlaylist call follows, because expandPlaylist already
                    // asked the manager to save after expanding.
                    Audio43016.this.setPlaylistFromBroadcast(playlist);
                    // Refresh the view
                    refreshPlaylistView();
                    // Reflect updated modes
                    Audio43016.this.updateShuffleIndicator(getSavedShuffleMode());
                    Audio43016.this.updateRepeatIndicator(getSavedRepeatMode());
                    // If the service is connected, update the playlist
                    if (isNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when getCurrentPlaylist() returned null, so a failed
                // expansion does not leave it running.
                Audio43016.this.stopRefreshSpinner();
            } else if ("fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName)) {
            } else if ("fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.ERROR".equals(actionName)) {
                String statusString = intent.getStringExtra("fr.norvivan.sihrg.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of its constants.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure stops the spinner. Save and load failures
                            // leave the UI unchanged.
                            Audio43016.this.stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService, which setRingtone starts. onStart
     * registers it and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String actionName = intent.getAction();
            if ("fr.norvivan.sihrg.SetRingtoneService.RINGTONE_SET".equals(actionName)) {
            } else if ("fr.norvivan.sihrg.SetRingtoneService.ERROR".equals(actionName)) {
            }
        }
    }

    // ** AsyncTask (background thread) to sync cache and UI
    final class CacheSyncTask extends AsyncTask {
        /**
         * CacheSyncTask runs this on a background thread after the cache service connects. For
         * each playlist item whose URL the cache tracks, it checks the record against the file on
         * disk and against what the player is doing, and it returns true if it changed any record.
         * With the playback service bound, it also corrects PLAYING, STREAMING and PAUSED markers
         * and re-queues pending downloads. Without the service, it only reconciles the downloaded
         * flags.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Caching disabled makes every file count as absent below, so pinned items are
                // marked not downloaded and DOWNLOADED items drop to NONE.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();
                if (activity.audioService != null) {
                    // Another audio item might be playing (check playlist and index)
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different list, the current item is
                    // AudioItem.empty(), so isSameTrack is not expected to match anything here and
                    // every PLAYING or STREAMING record in this list is reset to STOPPED.
                    AudioItem playingItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop tests isCancelled() on every item, so onStop's cancel(true) ends
                    // the pass between two items rather than after the whole list.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isSameTrack = item.isSameTrack(playingItem);
                            // If the cache contains the item, update the status display
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item is only ever downgraded: when its file is missing,
                                // its downloaded flag is cleared. When the file exists, nothing is
                                // written and result is not set.
                                if (cacheItem.pinned) {
                                    boolean downloaded = cacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (!downloaded) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Reflect if audio file exists
                                    boolean exists = cacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.filePath);
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // The state is read from the CacheItem object fetched before the
                                // updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With queueEnabled set, a QUEUED entry is asked to download
                                // again. Live streams and unplayable items are left queued.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Restart the queued download
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        // Live streams and items that are not downloadable stay
                                        // queued, as described above. Re-queuing does not set
                                        // result.
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isSameTrack)) {
                                    // It is not now playing/streaming, so reset it
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // Check again to see if it is now playing or paused
                            if (isSamePlaylist && isSameTrack) {
                                // The playing track's marker is set from the service's live flags:
                                // STREAMING or PLAYING while playing, PAUSED while paused. For
                                // example, the current track of this list while the service is
                                // paused gets PAUSED and sets result.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                } else {
                                    // A matching track that is neither playing nor paused keeps
                                    // its marker, and continue skips the result flag.
                                    if (!activity.audioService.isPaused()) continue;
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    // Audio service is not available, so just ensure reality matches cache status
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        // Null items and untracked URLs are skipped, and they do not count as
                        // changes.
                        if (item == null) continue;
                        String url = item.url;
                        // If the cache contains the item, update the status display
                        if (!activity.audioCacheService.isTracked(url)) continue;
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                            boolean downloaded = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.filePath);
                            if (downloaded) continue;
                            activity.audioCacheService.setDownloaded(url, false);
                        } else {
                            // Reflect if audio file exists
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            boolean exists = cacheEnabled &&
                                    activity.isCachedFileAvailable(cacheItem.filePath);
                            if (exists) {
                                activity.audioCacheService.setDownloaded(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached for a missing pinned file and for any unpinned DOWNLOADED item,
                        // whether or not its file exists.
                        result = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag is boxed because the task uses the raw AsyncTask type; onPostExecute casts
            // it back.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // When the task is cancelled, AsyncTask calls onCancelled instead of this method. The
            // extra isCancelled() check still guards the refresh.
            Boolean result = (Boolean) resultObject;
            // Notify the adapter only if there were changes
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        /**
         * Set by startCacheSync before execute() and read from the background thread for the
         * playlist and both services.
         */
        Audio43016 activity;
    }

    // Context menu groups and permission request codes
    private static final int RINGTONE_ITEM = 1;
    /**
     * These group ids double as permission request codes. requestStoragePermission passes them to
     * ActivityCompat.requestPermissions, and onRequestPermissionsResult switches on the same
     * values to choose the sound type.
     */
    private static final int NOTIFICATION_ITEM = 2;
    private static final int ALARM_ITEM = 3;
    // Request code for the "manage write settings" activity
    private static final int MANAGE_WRITE_SETTINGS = 50;

    // Keys for the saved instance state
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    /**
     * Bundle key for lastBadHtml, which differsFromLastBad compares live-stream URLs against.
     */
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Bundle key for progressWhenReady, a refresh-spinner request that arrived before the options
     * menu existed.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * Restored in onCreate. When the manager is already loading at recreation, this restored value
     * is kept instead of being recomputed.
     */
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Bundle key for statusText, restored into the title view in onCreate before any receiver is
     * registered.
     */
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Keys for the preferences and the intent
    private static final String AUDIO_LIST_INDEX_KEY = "listIndex";
    /**
     * This key and the next one go into getPreferences (this activity's own file) through
     * saveListState, together with AUDIO_LIST_INDEX_KEY, the scroll position refreshPlaylistView
     * restores.
     */
    private static final String AUDIO_PLAYER_STATE_KEY = "playerState";
    private static final String AUDIO_CURRENT_TRACK_KEY = "currentTrack";
    /**
     * This key and PLAYLIST_MODE_KEY go into the separate file from getModePreferences.
     * PLAYLIST_MODE_KEY holds the shuffle mode, not a repeat mode.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Intent extra read in onCreate. A value of 0 or more makes the service connection or
     * refreshPlaylistView play that track once.
     */
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String NOTIFICATION_KEY = "fromNotification";

    static private boolean enabled = true;
    /**
     * One static checker is shared by every instance. isParentReachable calls it with "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The text last passed to setTrackTitle. Receivers compare it with the "no track" string to
     * decide whether a real title is shown, and onSaveInstanceState keeps it across recreation.
     */
    private String statusText;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows. The service connection can replace it with the service's own
     * instance when the two are the same list, and from then on both refer to one object.
     */
    private Playlist playlist;
    private CacheRequest pendingCacheRequest;
    private AudioService audioService;
    /**
     * Set from bindService's return value in onStart and set true again on connection. onStop
     * unbinds whenever it is true, even if the connection callback never ran.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Most recent sync task. onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. updateTrackInfoViews fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved across recreation and reapplied by
     * updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before
     * showDialog(DIALOG_TRACK_INFO_PROGRESS), read by onPrepareDialog, and cleared when the info
     * is shown, the load fails, or the user cancels.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    InfoTask infoTask;
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another. A null
     * value makes every non-null URL count as different in differsFromLastBad.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * onCreate sets this to false. While true, the service connection or refreshPlaylistView plays
     * track 0 and then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Records that startRefreshSpinner ran before refreshMenuItem existed. onCreateOptionsMenu
     * checks it and starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true whenever
     * the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up. It is cleared by the dialog's OK and cancel handlers
     * and decides whether updateTrackInfoViews fills the views and whether onCreate asks for a
     * fresh playlist.
     */
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    // Pending permission request and the item it applies to
    private int permissionRequestCode = -1;
    /**
     * Track position waiting on a permission grant. -1 means no request is pending, and every exit
     * of the permission flow resets it together with permissionRequestCode.
     */
    private int pendingItemIndex = -1;
    /**
     * Reassigned in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so rapid mode toggles change one message instead of queuing
     * several.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again, and are then read by the indicator updates.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the connection callbacks. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice and onStop unbinds even before the connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags are never changed in the code shown. They gate which context-menu entries are
     * added and which selections are acted on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current phase of the blink, flipped on each run of the blink runnable.
     */
    private boolean blinkState = false;
    /**
     * A Handler created without a Looper argument binds to the thread constructing the activity,
     * the main thread. Posting to it runs dialog and info work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent. -1 means none, and it is reset to -1 once it
     * has been played.
     */
    private int autoPlayTrack = -1;

    // Constants for dialogs
    static public final int DIALOG_TRACK_INFO = 2;
    static public final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Connection to the audio service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the playback service binds. It takes the service from the binder's reference,
        // redraws the controls, and restarts the blink if this list is paused. If the service has
        // no list or an empty one, it receives this screen's list. If the service holds the same
        // list, this screen adopts the service's instance, so the current index and playback state
        // are shared. For example, a launch intent with AutoPlayTrack = 3 plays track 3 here, then
        // resets autoPlayTrack to -1 and autoPlayPending to false.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the binder to the service's type, and get the service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            Audio43016.this.refreshPlaybackUi();
            // If the service is paused on this playlist, start blinking the time display
            if (audioService != null && Audio43016.this.isCurrentPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }
            // Share the play list with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // Autoplay is turned off on the service whenever the list is handed over here.
                    // Playback starts only through the explicit playTrack calls below.
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is pointed at the same instance, so its rows read the index and
                    // state the service updates.
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Check if there is a track to auto-play
                if (autoPlayTrack >= 0) {
                    Audio43016.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    Audio43016.this.playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from saved preferences rather than from the service,
            // whether or not a list was shared above.
            Audio43016.this.updateShuffleIndicator(getSavedShuffleMode());
            Audio43016.this.updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service triggers a reload and a status sync. onStop unbinds whenever
     * cacheBound is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Reload the cache info, in case anything changed while unbound
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Records from this screen's own cache file are merged in before the sync starts, so
            // the first pass sees them.
            audioCacheService.loadAndMerge("Audio43016_cache.dat");
            // Sync the cache status with the files and the player (cancelled in onStop)
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared on disconnect. The audioCacheService reference stays set,
            // and isCachedFileAvailable keeps using it.
            cacheBound = false;
            // pendingCacheRequest is cleared because it describes a connection that no longer exists.
            pendingCacheRequest = null;
        }
    };

    // Blinks the current time display while paused
    private BlinkHandler blinkController = new BlinkHandler(new Runnable() {
        // Each run flips the time label between visible and invisible, so repeated runs from the
        // BlinkHandler make it blink. stopBlinking stops the handler and forces the label visible,
        // so it does not stay hidden after a pause ends.
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the visibility of the current time
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * One-second progress loop started by refreshPlaybackUi. Each run copies the service position
     * into the seek bar and time label and reschedules itself while the service reports playing.
     * It stops once playback stops or seekBar is cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Update the playing track display
            if (audioService == null) return;
            if (seekBar == null) return;
            int position = audioService.getPosition();
            // A position of -1 means the service has none. ProgressBar clamps setProgress to its
            // range, so -1 shows as the start, and the label reads 0:00.
            if (position == -1) {
                seekBar.setProgress(position);
                Audio43016.this.setCurrentTime("0:00");
            } else {
                seekBar.setProgress(position);
                Audio43016.this.setCurrentTime(TimeFormat.format(position));
            }
            // If still playing, set a timer to update the UI
            if (audioService.isPlaying()) {
                // The next run is posted through the seek bar's own message queue. Because onStop
                // nulls the field, the next run returns early and the loop ends.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Build now-playing text as <title> (<album>, <artist>, <year>) <url>
    private String buildNowPlayingText(AudioItem audioItem) {
        // Get the track information
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // If there is metadata, then enhance the title
                if (hasAlbum || hasArtist || hasYear) {
                    // The metadata is placed in parentheses in the fixed order album, artist,
                    // year, joined by ", ", and missing parts are skipped.
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                // If the audio item has a location, append it in the format "<title> <url>"
                if (audioItem.hasUrl()) {
                    String url = audioItem.url;
                    if (title.length() > 0) title += " ";
                    title += url;
                }
                nowPlayingText = title;
            } else {
                // There is no track information, so just use the URL
                if (audioItem.url != null && audioItem.url.length() > 0) {
                    nowPlayingText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Entry point for setting a sound once write-settings access is settled. The request code and
     * position are stored in fields because the system answers later in
     * onRequestPermissionsResult, which reads pendingItemIndex. If permission was denied before
     * and the system asks for a rationale, a confirm dialog comes first. If it is already granted,
     * the sound is set at once. Every path that ends the request resets both fields to -1.
     */
    private void requestStoragePermission(int code, int index) {
        // Store parameters in preparation for getting permissions or requesting permissions
        permissionRequestCode = code;
        pendingItemIndex = index;
        // Check if permission to write to storage is granted
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted, so check if rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*; after it's
                // been dismissed, try again to request the permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog attaches this one listener to both buttons, so
                                // any button other than OK is treated as a refusal.
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Try again to request the permission
                                        ActivityCompat.requestPermissions(Audio43016.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        // Unable to get rationale approval, don't ask again
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Unable to get rationale approval, don't ask again
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Request the permission; the request code will come back in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // Permission has already been granted, so set the ringtone/sound
            switch (code) {
                // The switch has no default, so an unknown code sets nothing and still resets the
                // pending fields.
                case RINGTONE_ITEM:
                    Audio43016.this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ITEM:
                    Audio43016.this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ITEM:
                    Audio43016.this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset the pending request
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. freshnessInterval is the maximum age in
     * milliseconds: 0 forces a reload, and onCreate passes 86,400,000 (24 hours) otherwise. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long freshnessInterval) {
        final Intent intent = new Intent(
                "fr.norvivan.sihrg.Audio43016.PlaylistManager.action.LOAD",
                null, this, Audio43016_PlaylistManager.class);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME",
                "Audio43016_playlist.json");
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshnessInterval);
        startService(intent);
    }

    // Shows a confirmation dialog asynchronously
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves OK and Cancel and tells them apart by `which`. The cancel
        // listener covers back-press and touches outside, so each way out of the dialog reaches
        // one of the two callbacks.
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to decide
     * whether a live stream's info is fetched or the dialog opens at once with empty stream info.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Checks that the cached file for the given path exists
    private boolean isCachedFileAvailable(String path) {
        // The cache service maps the stored path to an absolute file path. Without a bound
        // service, or with a null or empty path, the file counts as absent, which CacheSyncTask
        // treats as not downloaded.
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * First step when the app may not write system settings. It stores the code and position,
     * explains the need, and opens the system screen. The result comes back to onActivityResult
     * with MANAGE_WRITE_SETTINGS, which checks again and continues with requestStoragePermission.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        // Store parameters in preparation for getting permissions
        permissionRequestCode = code;
        pendingItemIndex = index;
        // Explain why the permission is needed before opening the settings
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Open the system settings to grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:fr.norvivan.sihrg"));
                                Audio43016.this.startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                // Unable to get rationale approval, don't ask again
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Unable to get rationale approval, don't ask again
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Hands the loaded play list to the service, keeping the current track
    private void setPlaylistFromBroadcast(Playlist newPlaylist) {
        // Gives the service a reloaded list without losing the track it is on. When the service's
        // list neither matches the current list nor is the same list as the new one, nothing is
        // handed over. Otherwise the current index is carried over: the service's index is kept if
        // its item there is the current item, and if not, the current item is looked up in the new
        // list, first as an item and then by URL. For example, with the service index at -1 and
        // the current item found at position 4, the new list's index becomes 4. The playback state
        // is copied in every case where the service has a list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A list belonging to another screen stays in the service untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // Shows a short toast, reusing a single instance
    private void showToast(String s) {
        // Null or empty messages are ignored. The first call creates the Toast, and later calls
        // only change its text and show it again.
        if (s == null || s.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(Audio43016.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    // Set the total time in the time display (see setCurrentTime)
    private void setTotalTime(String totalTimeString) {
        // The view is looked up once and then cached, and it is not cleared in onStop.
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTimeString);
    }

    // Applies the tint colors to the player controls
    private void applyThemeColors(int primaryTint) {
        // If white, use the themed contrast color
        if (primaryTint != Color.WHITE)
            primaryColor = primaryTint;
        else {
            int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.resolveTheme(this, resId));
            }
        }
        // When the toolbar theme attribute is missing, the secondary color equals the primary one.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.resolveTheme(this, resId), primaryColor);
        }
        // Set all the transport button tints
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the indicator tints
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    // Sets the audio file as the ringtone/sound for phone, notification, or alarm
    private void setRingtone(int position, int type) {
        // Make changes only if external storage is available
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // Confirm there is a current playlist
            if (playlist != null) {
                // Get the audio file if it exists
                AudioItem item = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                // Confirm the audio item is still valid
                if (item != null) {
                    // Confirm stream is not live
                    if (item.stream.isLive()) {
                        Toast.makeText(Audio43016.this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs a phone; otherwise start the service that sets the sound
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio43016.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item itself, the playlist folder and the
                            // RingtoneManager type constant.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("fr.norvivan.sihrg.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("fr.norvivan.sihrg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("fr.norvivan.sihrg.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    // The audio item could not be found
                    Toast.makeText(Audio43016.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // There is no playlist
                Toast.makeText(Audio43016.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't write to external storage
            Toast.makeText(Audio43016.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Set the current time in the time display (see setTotalTime)
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTimeString);
    }

    // Starts the playback service if necessary and plays the indicated track
    private void playTrack(int trackIndex) {
        // Set the current position
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        // Get the audio item; don't play if it isn't playable
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(trackIndex) : null);
        if (audioItem == null || audioService == null) return;
        // Notify the player there is a new playlist
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // Create the play intent
        final Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", trackIndex);
        // Start the playback service first so it doesn't stop when the service unbinds
        startService(intent);
        // Clear the track title view so it is looked up again
        trackTitleView = null;
        // If not bound to the service, bind and play when it connects
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Builds the lowercase event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized name for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String ringtoneTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is not lost before
     * layout and is saved across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView =
                (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Starts the process to expand the play list
    private void expandPlaylist() {
        // Create the intent and set options
        final Intent intent = new Intent("fr.norvivan.sihrg.Audio43016.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio43016_PlaylistManager.class);
        // Store the parameters for the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio43016/playlist_361573_266178_43016";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The class name serves as the playlist id, which the download-and-play action later sends
        // as PLAYLIST_ID.
        builder.id = getClass().getName();
        Audio43016_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio43016_track_files);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio43016_track_titles);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio43016_track_descriptions);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio43016_track_types);
        // Save the playlist after it's expanded
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME", "Audio43016_playlist.json");
        // The manager writes the expanded list to the same JSON file that loadPlaylist reads, so a
        // later start can load instead of expanding.
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start it
        startService(intent);
        // Start the refresh spinner
        startRefreshSpinner();
    }

    // Refresh the play list data in the view, based on the current playlist
    void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio43016);
            recyclerView.setAdapter(adapter);
        } else {
            // The play list adapter already exists, so refresh it
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        // Set the scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The saved index is the first fully visible row recorded by saveListState, and it
            // defaults to 0.
            int scrollPosition = preferences.getInt(AUDIO_LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }
        // If it's supposed to start playing, do it
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing is played. The flag is already false, so the
                // early return skips nothing.
                if (!autoPlayPending) return;
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Preferences holding the shuffle and repeat modes
    private SharedPreferences getModePreferences() {
        // A named preferences file separate from getPreferences, so the shuffle and repeat modes
        // live apart from this screen's scroll and player-state values.
        return getSharedPreferences(
                "fr.norvivan.sihrg.AudioActivity",
                MODE_PRIVATE);
    }

    // Returns the saved repeat mode, or the current mode
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the repeat mode name, defaulting to OFF. Enum.valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode constant. The
        // fallback to the playlist's or service's mode, then OFF, runs only when no preferences
        // object is returned.
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode savedRepeatMode = null;
        if (preferences != null) {
            String modeString = preferences.getString(
                    REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            }
            else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }

    // Returns the saved shuffle mode, or the current mode
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same scheme for shuffle: the default is SEQUENTIAL, an unknown stored name throws, and
        // the playlist, service, SEQUENTIAL fallback applies only without a preferences object.
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode savedShuffleMode = null;
        if (preferences != null) {
            String modeString = preferences.getString(
                    PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            savedShuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (savedShuffleMode == null) {
            if (playlist != null)
                savedShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                savedShuffleMode = audioService.getShuffleMode();
            else
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    /**
     * Called from onPause and before a refresh. It records the first fully visible row, with
     * RecyclerView.NO_POSITION (-1) stored as 0, plus the list's playback state name and current
     * index. commit writes synchronously, so the values are on disk before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(AUDIO_LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(AUDIO_PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(AUDIO_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Central gate for the UI: true only with a bound service whose list is the same as this
     * screen's list. Broadcasts, the play/pause buttons, scrubbing and prev/next all consult it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime write-settings grant, so writing is treated as allowed.
        // From API 23 Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneAvailable() {
        // If the device is WiFi-only, the phone type is TelephonyManager.PHONE_TYPE_NONE
        final TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being available. Only an explicit
        // PHONE_TYPE_NONE counts as no phone.
        return (telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Starts the refresh spinner, or defers it until the menu item is ready
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    // Stops the refresh spinner
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is cleared even when there is no menu item, so a later
        // onCreateOptionsMenu does not restart the spinner.
        progressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service's current state. With this list active, it
     * enables the seek bar, sets its maximum to the duration, fills the title if none is shown,
     * sets both time labels, installs the scrubbing listener and starts the progress loop while
     * playing. Otherwise every control is reset to its idle state, with 0:00 labels, the "no
     * track" title and no blink.
     */
    private void refreshPlaybackUi() {

        // Initialize the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                // Set the range maximum and current position
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already received from broadcasts is kept. The service title is used
                    // only when no view is cached, nothing is recorded, or the placeholder is
                    // shown.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(Audio43016.this.getString(R.string.no_track))) {
                        // Set the track title
                        Audio43016.this.setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    // Set the time labels and UI update timer
                    if (position == -1) {
                        seekBar.setProgress(0);
                        Audio43016.this.setCurrentTime("0:00");
                    } else {
                        seekBar.setProgress(position);
                        Audio43016.this.setCurrentTime(TimeFormat.format(position));
                    }
                    int duration = audioService.getDuration();
                    Audio43016.this.setTotalTime(duration == -1 ?
                            "0:00" : TimeFormat.format(duration));
                    // If playing, start a timer to update the UI after a second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Handle user scrubbing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player, and only while this list is active.
                        // Progress set by code (fromUser false) does not feed back into a seek.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            Audio43016.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Set controls based on whether playing or paused
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable controls
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // default for no track
                Audio43016.this.setCurrentTime("0:00");
                Audio43016.this.setTotalTime("0:00");
                Audio43016.this.setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are rebound so no row keeps a playing marker once this list is no
                // longer the service's.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    // Shows the pause button while playing, and the play button otherwise
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this list, and exactly one of the two buttons
        // is visible. Playing another screen's list therefore leaves the play button showing here.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    // Saves the playlist
    private void savePlaylist() {
        // Create the intent
        final Intent intent = new Intent("fr.norvivan.sihrg.Audio43016.PlaylistManager.action.SAVE",
                null, this, Audio43016_PlaylistManager.class);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME",
                "Audio43016_playlist.json");
        // Store the play list
        Audio43016_PlaylistManager.setCurrentPlaylist(playlist);
        // Start it
        startService(intent);
    }

    // Disables blinking and shows the time view
    void stopBlinking() {
        // Does nothing until setCurrentTime has cached the time view. While the view is not
        // cached, a running blink is not stopped.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Implementation of PlaylistAdapter.ItemClickListener
    @Override
    public void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
        // ignored.
        if (0 > position) {
            return;
        }
        playTrack(position);

        Audio43016.this.getEventName();
        Audio43016.this.getActivityTitleForAnalytics();
    }

    @Override
    public void onPlaylistItemCreateContextMenu(ContextMenu menu, int position) {
        // Confirm that the audio item is valid
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Add item-specific menu items (audio item can be null if refreshing)
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6: track info
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add item-specific context menu items (groups 1 to 4)
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(RINGTONE_ITEM, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_ITEM, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_ITEM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics name for this screen, also read after plays and menu actions.
        return getString(R.string.Audio43016_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // Audio list is not a detail activity
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Audio list uses the toolbar
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user grants the write settings permission in the system activity
        // ACTION_MANAGE_WRITE_SETTINGS, which comes back here when it terminates
        if (requestCode == MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Finish the pending request
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                // Unable to change settings, don't ask again
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            // Start playing in the audio service
            if (audioService == null) return;
            // Notify the player there is a new playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            // If resuming playback, use the saved current track
            intent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
            startService(intent);


            Audio43016.this.getEventName();
            Audio43016.this.getActivityTitleForAnalytics();
            return;
        }
        else if (id == R.id.pause) {
            // Pause playing in the audio service
            if (audioService == null) return;
            startService(new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass()));
            return;
        }
        else if (id == R.id.stop) {
            if (audioService == null) return;
            // Stop the service
            startService(new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass()));
            return;
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));

            } else {
                if (playlist != null) {
                    // Adjust the current track locally and notify adapter
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio43016.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                // Tell audio service to advance another track
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));

            } else {
                // Adjust the current track locally and notify adapter
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio43016.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        // Check if shuffle is being toggled
        else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle and notify the user
            Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        // Check if repeat is being toggled
        else if (id == R.id.indicator_repeat) {
            // Cycle the repeat mode and notify the user
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the menu item type and play list position
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 6: {
                // Track info
                final AudioItem audioItem = (playlist != null ?
                    playlist.getItem(trackIndex) : null);
                if (audioItem != null) {
                    audioItem.stream.isLive();
                    // Stores the item for onPrepareDialog, which starts the info loader when the
                    // progress dialog is shown.
                    pendingTrackItem = audioItem;
                    // Show the progress dialog and then load the track info
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
                return true;
            }
            case RINGTONE_ITEM:
                if (!ringtoneMenuEnabled) return true;
                // Check if the device has permission to write to settings
                if (canWriteSettings()) {
                    // Confirm the external storage permission is granted
                    requestStoragePermission(RINGTONE_ITEM, trackIndex);
                } else {
                    requestWriteSettingsPermission(RINGTONE_ITEM, trackIndex);
                }
                return true;
            case NOTIFICATION_ITEM:
                if (!notificationMenuEnabled) return true;
                // Check if the device has permission to write to settings
                if (canWriteSettings()) {
                    // Confirm the external storage permission is granted
                    requestStoragePermission(NOTIFICATION_ITEM, trackIndex);
                } else {
                    requestWriteSettingsPermission(NOTIFICATION_ITEM, trackIndex);
                }
                return true;
            case ALARM_ITEM:
                if (!alarmMenuEnabled) return true;
                // Check if the device has permission to write to settings
                if (canWriteSettings()) {
                    // Confirm the external storage permission is granted
                    requestStoragePermission(ALARM_ITEM, trackIndex);
                } else {
                    requestWriteSettingsPermission(ALARM_ITEM, trackIndex);
                }
                return true;
            case 4: {
                // Share
                if (!shareMenuEnabled) return true;
                // Share goes through buildNowPlayingText and the system chooser. Missing list or
                // item only show an error toast.
                Intent shareIntent = null;
                // Make sure the play list isn't empty
                if (playlist != null) {
                    // Get the audio item
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Create the share intent if the item is valid
                    if (audioItem != null) {
                        // Get the now-playing text to share
                        String nowPlayingText = buildNowPlayingText(audioItem);
                        // If there is no track information, just use a general now-playing text
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    getString(R.string.app_name));
                        }
                        // Create the share intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        // The audio item is not valid
                        Toast.makeText(Audio43016.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // There is no play list
                    Toast.makeText(Audio43016.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
            case 11: {
                // Download the track and play it when the download finishes
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null ||
                        !audioItem.isDownloadable() ||
                        audioItem.stream.isLive()) {
                    return true;
                }
                // Each PendingIntent gets its own id from IdGenerator. PendingIntents created for
                // the same component with equal intents and the same request code resolve to one
                // shared token, so separate codes keep this play intent and the nested load intent
                // apart.
                int requestCode = IdGenerator.next();
                Playlist listToPlay = playlist;
                String newTitle = audioItem.title;
                // When the download finishes, this intent tells AudioService to play the track. It
                // carries the index, the list id, the manager's action prefix, the title when
                // present, and a PendingIntent that reloads the saved playlist file.
                Intent clientResultIntent = new Intent(
                        "fr.norvivan.sihrg.audio.action.PLAY", null,
                        this, AudioService.class);
                clientResultIntent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", trackIndex);
                clientResultIntent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
                if (listToPlay != null) clientResultIntent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_ID", listToPlay.id);
                clientResultIntent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_MANAGER_PREFIX", Audio43016_PlaylistManager.getActionPrefix());
                if (newTitle != null && !newTitle.isEmpty()) {
                    clientResultIntent.putExtra("fr.norvivan.sihrg.extra.TITLE", newTitle);
                }
                Intent loadIntent = Audio43016_PlaylistManager.createLoadIntent(this, "Audio43016_playlist.json");
                clientResultIntent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, clientResultIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(Audio43016.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // Start the download; the player is started when it finishes
                if (audioCacheService != null) {
                    // With the cache service bound, it starts the download and keeps the play
                    // intent. Otherwise a DOWNLOAD intent carries the same request with AUTOPLAY
                    // set, so the cache service starts unbound.
                    audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                } else {
                    Intent intent = new Intent("fr.norvivan.sihrg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                    intent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY", true);
                    intent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null ||
                        !audioItem.isDownloadable() ||
                        audioItem.stream.isLive()) {
                    return true;
                }
                // Start the intent to fetch the file
                if (audioCacheService != null) {
                    // A bound cache service is called directly. Otherwise the DOWNLOAD action is
                    // sent with AUTOPLAY false, which downloads without playing.
                    audioCacheService.downloadFile(audioItem.url);
                    return true;
                }
                Intent intent = new Intent("fr.norvivan.sihrg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                intent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            }
            case 13: {
                // Cancel the download
                if (playlist == null ||
                        audioCacheService == null) {
                    return true;
                }
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Cancelling needs the bound cache service. Without one the request is
                    // dropped.
                    audioCacheService.cancelDownload(audioItem.url);
                }
                return true;
            }
            case 14:
            case 15:
                // Play the track
                playTrack(trackIndex);
                break;
            case 16:
                // Make sure audio service, play list, and play list item are ready
                if (audioService == null ||
                        playlist == null ||
                        !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isPlayingIndex(trackIndex)) {
                    return true;
                }
                // Pause the playing track
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                return true;
            case 17:
                // Make sure audio service, play list, and play list item are ready
                if (audioService == null ||
                        playlist == null ||
                        !playlist.isSameAs(audioService.getPlaylist()) ||
                        !playlist.isPlayingIndex(trackIndex)) {
                    return true;
                }
                // Stop the playing track
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                return true;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean setProgress = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayingIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.urlAt(trackIndex), 0);
                        }
                        setProgress = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.urlAt(trackIndex), 0);
                        setProgress = true;
                    }
                    if (setProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 19: {
                // Delete the downloaded file
                if (playlist == null) return true;
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem == null) return true;
                // Start the intent to delete the file
                if (audioCacheService != null) {
                    // As with downloads, a bound cache service is called directly, and otherwise a
                    // DELETE intent starts it.
                    audioCacheService.deleteCachedFile(audioItem.url);
                    return true;
                }
                Intent intent = new Intent("fr.norvivan.sihrg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                startService(intent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break: download-and-play and the two play groups.
        Audio43016.this.getEventName();
        Audio43016.this.getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Show the activity title
        setToolbarTitle(R.string.Audio43016_activity_title);
        // Get the now playing controls view stub as a view
        View stubView = findViewById(R.id.music_controls);
        if (stubView != null) {
            // Set the layout and assign an ID
            ViewStub stub = (ViewStub)stubView;
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root view instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Hide the now playing controls
                stub.setVisibility(View.GONE);
            }
        }
        // Wire up the UI
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Get the play list container
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restore from the bundle, if there is one
        boolean restoredPendingConfig = false;
        if (savedInstanceState != null) {
            // Track info dialog
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A non-null pending item means a track-info load was running when the state was
            // saved. This forces a fresh playlist load below.
            restoredPendingConfig = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // The status text
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Set the track title before the service receiver is connected
            if (statusText != null) setTrackTitle(statusText);
            // Flag indicating whether to show play progress when ready
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            // Flag indicating if the refresh button should be shown
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            // Whether the play list can be expanded
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // Get the track to auto-play on startup, if any
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;
        // If the play list manager isn't already running, load
        // the play list, expanding if valid and not cached
        if (!Audio43016_PlaylistManager.isLoading(this)) {
            // Check if the hard-coded playlist can be expanded
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio43016_track_types,
                    R.array.Audio43016_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the play list; while track info is pending, give fresh results,
                // otherwise use cached results up to 24 hours old
                long freshnessInterval = (showingTrackInfo || restoredPendingConfig ? 0L : (1000 * 60 * 60 * 24));
                loadPlaylist(freshnessInterval);
            } else {
                // Initialize the play list using the track files array from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio43016/playlist_361573_266178_43016";
                builder = builder.withResources(this,
                        R.array.Audio43016_track_files,
                        R.array.Audio43016_track_titles,
                        R.array.Audio43016_track_descriptions,
                        R.array.Audio43016_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = getClass().getName();
                // A non-expandable list is ready at once and needs no manager round-trip.
                // refreshPlaylistView shows it directly.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation, the expandable flags restored from the bundle are kept. Only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                // Check if the hard-coded playlist can be expanded
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio43016_track_types,
                        R.array.Audio43016_track_files);
            }
            // If the manager is expanding, show the refresh spinner
            if (Audio43016_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }
        // Use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load the banner ad
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is read once here.
        if (display != null) rotation = display.getRotation();
        // White as input makes applyThemeColors use the toolbar theme's contrast color, until
        // onToolbarSwatchReady supplies a real text color.
        this.applyThemeColors(Color.WHITE);

    }

    // Shows the dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the item
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Keeping this reference lets startRefreshSpinner and stopRefreshSpinner reach the
            // item. When the item is removed, the reference is null and requests are deferred
            // instead.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If there is a pending request to show the progress indicator, do it
            if (progressWhenReady) this.startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            // Remove the item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancel the info task if it's running
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Start the refresh spinner and expand the play list
                this.saveListState();
                this.expandPlaylist();
                Audio43016.this.getEventName();
                Audio43016.this.getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Get the now playing text to share
                String nowPlayingText = "";
                // Check if audio service is available, and if it is, if audio is playing
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getTrackTitle();
                    if (titleText != null &&
                            titleText.length() > 0 &&
                            !titleText.equals(Audio43016.this.getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        // Example: title "Song" and URL "track.mp3" give the listening_to text for
                        // "Song" followed by " track.mp3". A placeholder title is skipped, which
                        // leaves the URL alone.
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.url;
                    }
                }  // Audio service isn't available, check if the play list has a current track
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Get the track information
                    nowPlayingText = buildNowPlayingText(
                            playlist.getCurrentItem());
                }
                // If there is no track information, just use a general now-playing text
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            getString(R.string.app_name));
                }
                // Create the share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Also pass the item to the base class
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Also pass the item to the base class
                handled = false;
                break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop the player service
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio43016.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            // The action was not handled here, so invoke the superclass
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the play list position and player state as preferences.
        saveListState();
        retainingConfig = false;
    }

    // Update the track info
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem == null) {
                // Nothing to load, so remove the progress dialog
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
                return;
            }
            if (audioItem.stream.isLive()) {
                // Load the stream info only if the page has changed
                if (differsFromLastBad(audioItem.url)) {
                    pendingTrackItem = audioItem;
                    InfoLoaderTask task = new InfoLoaderTask(new Audio43016ScanListener(this, audioItem));
                    infoTask = task;
                    task.execute(new String[]{audioItem.url});
                    return;
                }
                showTrackInfo(audioItem, ShoutcastInfo.empty());
                return;
            }
            pendingTrackItem = audioItem;
            if (audioItem.isAsset()) {
                // Read the info from the asset file
                AssetInfoTask task = new AssetInfoTask(new Audio43016TrackInfoCallback(this, audioItem));
                infoTask = task;
                try {
                    String file = audioItem.url;
                    String assetsPath = playlist.folder;
                    // Example: folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
                    // folder uses the file name alone.
                    String path = assetsPath != null && !"".equals(assetsPath) ?
                            assetsPath + "/" + file : file;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException ioException) {
                    // A missing asset clears the request and posts the error callback, so the
                    // progress dialog does not wait on a task that never ran.
                    ioException.printStackTrace();
                    // When the asset can't be opened, the pending state is cleared and the wait
                    // ends with an error toast.
                    infoTask = null;
                    pendingTrackItem = null;
                    if (handler != null) handler.post(new Audio43016TrackInfoError(this));
                    return;
                }
            }
            // Use a remote task that loads the media
            RemoteInfoTask task = new RemoteInfoTask(new Audio43016TrackInfoCallback(this, audioItem));
            infoTask = task;
            task.execute(new String[]{audioItem.url});
        }
    }

    // Fills the track info dialog's views from the trackInfo fields; onPrepareDialog calls it for
    // the track info dialog
    void updateTrackInfoViews() {
        // Fill in the view only while the track info is being shown
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title)));
            }
            // Show/hide the artist section
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            // Show/hide the album section
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (album != null) album.setVisibility(View.GONE);
            }
            // Show/hide the year section
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (year != null) year.setVisibility(View.GONE);
            }
            // Show/hide the shoutcast section
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (shoutcast != null) shoutcast.setVisibility(View.GONE);
            }
            // Show/hide the description section
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // Restore the scroll position after the view has been laid out
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied after layout, because scrolling before the
                        // text is measured would be clamped to zero.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (description != null) description.setVisibility(View.GONE);
            }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu items checked state
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentShuffleItem = shuffleMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentShuffleItem != null)
                    currentShuffleItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeCheckedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        repeatModeCheckedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeCheckedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeCheckedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem currentRepeatItem = repeatMenu.findItem(repeatModeCheckedItemId);
                if (currentRepeatItem != null)
                    currentRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Handle the results for external write permission that is needed to set ringtone/sound
        switch (requestCode) {
            case RINGTONE_ITEM:
                // If request is cancelled, the result arrays are empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; set the ringtone
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_ITEM:
                // If request is cancelled, the result arrays are empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; set the notification sound
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_ITEM:
                // If request is cancelled, the result arrays are empty
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted; set the alarm sound
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Reset the pending request
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or expand the play list if it can be expanded
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio43016_PlaylistManager.getStatus(this);
            // If status is expanded, expand it again; if saved, load it
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }
        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        // Persist the status text (lost after screen orientation change otherwise)
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent(
                    "fr.norvivan.sihrg.audio.action.START",
                    null, this, AudioService.class);
            // The START action binds with player type 0, the same type the play intents send.
            intent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // Bind to the cache service; the flag is set when the bind is asked for, so onStop
        // unbinds even before the connection arrives
        if (!cacheBound) {
            // The flag stores bindService's return value. A failed bind leaves it false, so onStop
            // does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Register audio service broadcast receiver
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "fr.norvivan.sihrg.broadcast.STATE_CHANGED");
            filter.addAction(
                    "fr.norvivan.sihrg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "fr.norvivan.sihrg.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "fr.norvivan.sihrg.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "fr.norvivan.sihrg.broadcast.ERROR");

            // An intent's categories must all appear in the filter, so adding DEFAULT lets
            // broadcasts that carry that category still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Register audio cache service receiver
        if (cacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "fr.norvivan.sihrg.AudioCache.broadcast.LOADED");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        // Register set ringtone receiver
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "fr.norvivan.sihrg.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "fr.norvivan.sihrg.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "fr.norvivan.sihrg.Audio43016.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refresh the playback UI based on the current state
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the play list if necessary
        if (playlistExpandable && !Audio43016_PlaylistManager.isSaving(this)) savePlaylist();
        // Stop the cache task if it's running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind the service and remove receivers
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear UI component references to prevent leaks
        trackTitleView = null;
        seekBar = null;
        // Collapsing here also clears progressWhenReady, so a pending spinner request does not
        // outlive the stop.
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
        // Set the player background color
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout musicControlsLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Set the tints for buttons
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Set the playlist mode in the player and UI
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isSameInstance(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon with the secondary tint. SHUFFLE keeps the
     * current icon and uses the primary tint, so the stronger color marks shuffle as on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) return;
        int buttonColor;
        switch (mode) {
            case SEQUENTIAL:
                Drawable shuffle = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(shuffle);
                buttonColor = secondaryColor;
                break;
            case SHUFFLE:
                buttonColor = primaryColor;
                break;
            default:
                Drawable shuffleDefault = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                button.setImageDrawable(shuffleDefault);
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the repeat icon in the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint. The theme color set for ALL_TRACKS is
     * replaced by the primary tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null) return;
        int buttonColor;
        switch (mode) {
            case OFF:
                Drawable repeat = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(repeat);
                buttonColor = secondaryColor;
                break;
            case ONE_TRACK:
                Drawable repeatOne = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                button.setImageDrawable(repeatOne);
                buttonColor = primaryColor;
                break;
            case ALL_TRACKS:
                Drawable repeatAll = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(repeatAll);
                button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                buttonColor = primaryColor;
                break;
            default:
                Drawable repeatDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                button.setImageDrawable(repeatDefault);
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(buttonColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the repeat mode in the player and UI
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    // Fills in the track info from the item and stream info, then shows the dialog
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // Remove task and pending info
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                String title = "";
                String artist = "";
                String album = "";
                String year = "";
                String shoutcast = "";
                String description = "";
                // Initialize UI data for live stream if info is not empty
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0)
                        title = audioItem.title + newLine + newLine + info.getSongTitle();
                    else
                        title = audioItem.title;
                    // A non-zero online value selects the "online" status string, and the four
                    // counts and bitrate each fill a localized line.
                    shoutcast = getString(info.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newLine + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners),
                            Integer.valueOf(info.uniqueListeners)) +
                            newLine + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)) +
                            newLine + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)) +
                            newLine + getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate));
                }
                else {
                    title = audioItem.title;
                }
                description = audioItem.description;
                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoDescription = description;
                // The scroll offset is reset, so a newly opened info dialog starts at the top.
                trackInfoScrollY = 0;
                // Show the dialog
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                differsFromLastBad(audioItem.url);
            }
        });
    }

}
