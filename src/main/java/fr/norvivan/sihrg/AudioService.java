/*
 * Runs one MediaPlayer for the playlist it holds, moving through Stopped, Preparing, Playing and
 * Paused, and tells the screens of each step by local broadcast. Commands arrive through
 * startService and go through play, pause, stop and playIndex. The player's callbacks (onPrepared,
 * onCompletion, onError) continue that sequence on the main thread, where the player was created.
 * Each track's position is stored in the AudioCacheMap published as audio_cache.dat, which also
 * supplies downloaded files. A PLAY for a playlist the service does not hold starts a wait; the
 * static hooks or setPlaylist end it by playing.
 */
package fr.norvivan.sihrg;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it with the START
 * action and call it through the ServiceBinder; PLAY, PAUSE, STOP, NEXT and PREVIOUS come through
 * startService. Every change is sent as a local broadcast with CATEGORY_DEFAULT, and a screen acts
 * on it only while the service holds that screen's playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The screens receive name() in the STATE extra and read it back with valueOf.
     */
    public enum PlaybackState {
        /**
         * Preparing lasts until onPrepared; Paused can be entered from Preparing as well as from
         * Playing, and Stopped follows every full stop of the player.
         */
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    //==============================================================================================
    // Actions, broadcasts and extras
    //==============================================================================================
    // START has no constant: it is only a bind intent, and onStartCommand ignores it.
    private static final String ACTION_PLAY = "fr.norvivan.sihrg.audio.action.PLAY";
    private static final String ACTION_PAUSE = "fr.norvivan.sihrg.audio.action.PAUSE";
    private static final String ACTION_STOP = "fr.norvivan.sihrg.audio.action.STOP";
    private static final String ACTION_NEXT = "fr.norvivan.sihrg.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "fr.norvivan.sihrg.audio.action.PREVIOUS";

    /**
     * Each goes out with CATEGORY_DEFAULT. STATE_CHANGED carries STATE and PLAYER_TYPE,
     * NOW_PLAYING_TEXT_CHANGED the title, POSITION_CHANGED the seek target and ERROR the message.
     */
    private static final String BROADCAST_STATE_CHANGED = "fr.norvivan.sihrg.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "fr.norvivan.sihrg.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "fr.norvivan.sihrg.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "fr.norvivan.sihrg.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "fr.norvivan.sihrg.broadcast.ERROR";

    private static final String EXTRA_STATE = "fr.norvivan.sihrg.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "fr.norvivan.sihrg.extra.PLAYER_TYPE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "fr.norvivan.sihrg.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "fr.norvivan.sihrg.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "fr.norvivan.sihrg.extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = "fr.norvivan.sihrg.extra.TRACK_INDEX";
    /**
     * The extras of a PLAY that names another playlist: its id, the prefix of its manager's
     * broadcast actions and the PendingIntent that loads it.
     */
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.sihrg.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "fr.norvivan.sihrg.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "fr.norvivan.sihrg.extra.PLAYLIST_LOAD_INTENT";

    // Sent by every playlist manager on its broadcasts.
    private static final String EXTRA_MANAGER_STATUS = "fr.norvivan.sihrg.PlaylistManager.extra.STATUS";

    // The download cache that every screen makes current in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    //==============================================================================================
    // State
    //==============================================================================================
    /**
     * The running instance, for the static hooks the playlist managers call from their worker
     * thread.
     */
    private static volatile AudioService instance;

    /**
     * The track a PLAY starts from when its TRACK_INDEX is missing or not in the playlist, as the
     * play button sends -1 while the playlist has no current track.
     */
    public int startIndex = 0;

    /**
     * Returned for every bind; the screens reach the service's public methods through it.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * Runs the static hooks' work and the delayed playlist release on the main thread, where
     * commands and player callbacks also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    /**
     * One player for every track: it is reset before each new source and released only in
     * onDestroy.
     */
    private MediaPlayer player;
    // True from onPrepared until the player is reset; only then can it seek and report times.
    private boolean prepared = false;

    // Read by the screens' CacheSyncTask off the main thread, hence volatile.
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Replaced by setPlaylist and cleared by the delayed release in awaitPlaylist.
     */
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;

    /**
     * A PLAY naming a playlist the service does not hold waits for it: awaitedPlaylistId and
     * awaitedIndex say what to play, and autoPlay is true while the wait is on. setPlaylist and
     * onPlaylistLoaded end it by playing; setAutoPlay(false), STOP and any other PLAY drop it.
     */
    private boolean autoPlay = false;
    private String awaitedPlaylistId;
    private int awaitedIndex = -1;
    /**
     * Registered only while a wait with a manager prefix is on; dropAwaitedPlaylist or the
     * receiver itself unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    //==============================================================================================
    // Service
    //==============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Set last, after the player is built, so the hooks never reach a half-built service.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, like any action not listed below, falls through and changes nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // The wait is dropped first, so a pending load cannot start playback after the stop.
            dropAwaitedPlaylist();
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // The playlist moves in its play order (shuffled or not) and wraps at the end.
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playIndex(playlist.getCurrentIndex());
            }
        }
        // The system is not asked to restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only this instance clears the static field, so a newer instance is not unset by an older
        // one's late onDestroy.
        if (instance == this) {
            instance = null;
        }
        dropAwaitedPlaylist();
        // Drops the posted playlist release and any hook work still queued, so none of it runs
        // against the released player.
        handler.removeCallbacksAndMessages(null);
        // prepared goes false before release, so getPosition and getDuration stop reading the
        // player.
        prepared = false;
        player.release();
        // Nobody is bound any more, so the state is not broadcast.
        currentItem = null;
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        super.onDestroy();
    }

    //==============================================================================================
    // Playback
    //==============================================================================================
    /**
     * A paused track resumes when PLAY names it again, and a track already preparing or playing
     * goes on; any other track starts from the beginning.
     */
    private void play(Intent intent) {
        // -1 when the extra is missing; see startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a playlist id always uses the held playlist; one with a different id
        // waits for that playlist.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            awaitPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            return;
        }
        dropAwaitedPlaylist();
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with startIndex 0 plays the first track.
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // Null means there is nothing to play, and the state stays as it is.
        if (item == null) {
            return;
        }
        // A Stopped service always restarts the track through playIndex, even when it is the same
        // one; onPrepared then seeks to its kept place.
        if ((state != PlaybackState.Stopped) && AudioItem.areSameTrack(item, currentItem)) {
            // The current index still moves, e.g. when the same url sits at two places in the
            // playlist.
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                // Told again, so a screen that just took the playlist over shows the state.
                setState(state);
            }
            return;
        }
        playIndex(index);
    }

    /**
     * Starts the track at index of the held playlist. Broadcasts go out in this order:
     * STATE_CHANGED (Preparing), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, then STATE_CHANGED
     * (Playing) from onPrepared. An index outside the playlist, such as the -1 that advance leaves
     * past the last track with repeat off, stops playback instead.
     */
    private void playIndex(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        if (item == null) {
            stop();
            return;
        }
        // resetPlayer runs before currentItem changes, so the place it keeps belongs to the track
        // being left, not the new one.
        resetPlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Preparing must be set before prepareAsync, since onPrepared starts the player only in
        // that state.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(textIntent);
        try {
            if (item.isAsset()) {
                // The asset must be stored uncompressed in the APK, or openFd fails.
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(item.url));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                // A downloaded file plays from the cache; any other remote file and a live stream
                // play from their URL.
                player.setDataSource(getPlayablePath(item));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void pause() {
        // In Paused or Stopped a PAUSE does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            // The paused place is kept at once, so a later stop, or a new service, starts there.
            keepPlace(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves the track prepared but paused.
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // Paused while preparing: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    /**
     * The playlist keeps its current index, so the play button starts that track again.
     */
    private void stop() {
        stopPlayback();
        // A screen still bound keeps the service alive after stopSelf; it ends once the last one
        // unbinds.
        stopSelf();
    }

    private void stopPlayback() {
        // Unlike stop, this keeps the service running, which awaitPlaylist needs while it waits.
        resetPlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    /**
     * The place of the track being left is kept, so that it starts from there next time.
     */
    private void resetPlayer() {
        if (prepared) {
            keepPlace(player.getCurrentPosition());
        }
        prepared = false;
        // reset returns the player to its idle state, which setDataSource needs.
        player.reset();
    }

    /**
     * Stopped goes out before ERROR: the screens blank the title on Stopped, then show the
     * error text in its place.
     */
    private void fail(AudioItem item) {
        String name = "";
        if (item != null) {
            // E.g. an item with an empty title shows its url in the message.
            name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
        }
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_service_unable_to_play, name));
        broadcast(intent);
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A kept place of 0 starts the track at the beginning, as after onCompletion.
        int place = getPlace(currentItem);
        if (place > 0) {
            mp.seekTo(place);
        }
        // A PAUSE during preparation left the state Paused, so the track stays prepared but silent
        // until resume calls start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist says what comes next: the same track with repeat one, the next one in play
     * order, wrapping with repeat all, or none past the last one with repeat off.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that played to its end starts from the beginning next time.
        keepPlace(0);
        // keepPlace(0) above runs while currentItem is still the ended track; prepared then goes
        // false, so playIndex's resetPlayer does not replace that 0 with the end position.
        prepared = false;
        if (playlist == null) {
            stop();
            return;
        }
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        playIndex(playlist.getCurrentIndex());
    }

    // Handled here, so the player does not also call onCompletion.
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is in its error state: no place is kept.
        prepared = false;
        fail(currentItem);
        return true;
    }

    private String getAssetPath(String fileName) {
        // The same rule as the screens: the file is relative to the playlist folder when one is
        // set.
        String folder = (playlist != null) ? playlist.folder : null;
        // E.g. folder "jazz" and file "a.mp3" give "jazz/a.mp3"; a null or empty folder leaves the
        // name alone.
        return ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
    }

    //==============================================================================================
    // Download cache
    //==============================================================================================
    /**
     * The cached file of a remote track that is downloaded and still on disk, else its URL.
     */
    private String getPlayablePath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if ((cache != null) && cache.isCached(item.url)) {
            String path = cache.getFilePath(item.url);
            // The record can still say downloaded after the file was removed, so the disk is
            // checked too.
            if (new File(path).exists()) {
                return path;
            }
        }
        return item.url;
    }

    /**
     * The position (milliseconds) of the current track is kept in its cache record; a live
     * stream keeps none.
     */
    private void keepPlace(int position) {
        AudioItem item = currentItem;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if ((item != null) && (cache != null) && !item.stream.isLive()) {
            // Positions are keyed by url, so the same track in another playlist shares its place;
            // setProgress creates a record for an untracked url.
            cache.setProgress(item.url, position);
        }
    }

    private int getPlace(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if ((item == null) || (cache == null) || item.stream.isLive()) {
            return 0;
        }
        // Read from a copy of the record; for an untracked url this is the empty record's
        // progress.
        return cache.getItem(item.url).progress;
    }

    //==============================================================================================
    // Broadcasts
    //==============================================================================================
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored on the held playlist; onDestroy, setPlaylist and the delayed release in
            // awaitPlaylist also set it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Always 0 from this service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every category of an intent must appear in a receiver's filter, so only filters that
        // list CATEGORY_DEFAULT get these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    //==============================================================================================
    // Waiting for another playlist
    //==============================================================================================
    /**
     * "Download and play" sends a PLAY that names its playlist, with a PendingIntent that has the
     * screen's playlist manager load it. What plays here is stopped, the load is fired, and the
     * track plays once a playlist with that id is handed over.
     */
    private void awaitPlaylist(String playlistId, int index, String managerPrefix, PendingIntent loadIntent) {
        dropAwaitedPlaylist();
        if (currentItem != null) {
            // stopPlayback rather than stop, since the service must stay up to receive the
            // playlist.
            stopPlayback();
        }
        awaitedPlaylistId = playlistId;
        awaitedIndex = index;
        autoPlay = true;

        // A load that finds no file, or fails, ends the wait. The request is kept, so that
        // onPlaylistExpanded can take it up again.
        if (managerPrefix != null) {
            // Action names are the manager's prefix plus a fixed suffix, e.g. prefix "x." gives
            // "x.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Of the manager's errors only a failed or cancelled load concerns the wait.
                    if (intent.getAction().endsWith("broadcast.ERROR")) {
                        String status = intent.getStringExtra(EXTRA_MANAGER_STATUS);
                        if (!PlaylistStatus.ERROR_LOADING.name().equals(status)
                                && !PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                            return;
                        }
                    }
                    autoPlay = false;
                    // The receiver unregisters itself, as the wait it served is over.
                    broadcastManager.unregisterReceiver(this);
                    managerReceiver = null;
                }
            };
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        // The held playlist is let go only once the Stopped broadcast has reached its screen,
        // which checks on arrival that the service still holds its playlist. With none, the screen
        // of the awaited playlist hands over the copy it loads or expands through setPlaylist.
        final Playlist heldPlaylist = playlist;
        if (heldPlaylist != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Skipped when another playlist was set, or the wait was dropped, before this
                    // ran.
                    if ((playlist == heldPlaylist) && (awaitedPlaylistId != null)) {
                        heldPlaylist.playbackState = PlaybackState.Stopped;
                        playlist = null;
                    }
                }
            });
        }

        if (loadIntent != null) {
            try {
                // The load runs in the screen's manager; its result comes back through
                // onPlaylistLoaded or setPlaylist.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                ; // The playlist can still come through setPlaylist.
            }
        }
    }

    private boolean isAwaited(Playlist candidate) {
        // A wait ended by a failed load no longer matches, since that clears autoPlay.
        return autoPlay && (candidate != null) && (awaitedPlaylistId != null)
                && awaitedPlaylistId.equals(candidate.id);
    }

    private void dropAwaitedPlaylist() {
        autoPlay = false;
        awaitedPlaylistId = null;
        awaitedIndex = -1;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Called by the playlist managers on their worker thread, after a load and before
     * PLAYLIST_LOADED is broadcast. The playlist is taken over only when a PLAY waits for it; a
     * screen hands over the playlists it loads itself.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        // instance is read once, so the runnable keeps this service even if the field changes
        // later; the check on the main thread decides.
        final AudioService service = instance;
        if ((service != null) && (loadedPlaylist != null)) {
            // Posted so that setPlaylist and playIndex run on the main thread with the player.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.isAwaited(loadedPlaylist)) {
                        service.setPlaylist(loadedPlaylist);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded playlist, before
     * PLAYLIST_EXPANDED is broadcast. When a PLAY waited for that playlist and its load found no
     * file, the wait starts again and the expanded playlist plays the awaited track.
     */
    public static void onPlaylistExpanded(final Playlist expandedPlaylist) {
        final AudioService service = instance;
        if ((service != null) && (expandedPlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Unlike isAwaited this does not need autoPlay, so it takes up a wait ended by
                    // PLAYLIST_NOT_LOADED; a dropped wait has no id and is not revived.
                    if ((service.awaitedPlaylistId != null)
                            && service.awaitedPlaylistId.equals(expandedPlaylist.id)) {
                        // Set before setPlaylist, whose isAwaited check needs it.
                        service.autoPlay = true;
                        service.setPlaylist(expandedPlaylist);
                    }
                }
            });
        }
    }

    //==============================================================================================
    // Bound API
    //==============================================================================================
    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isStreaming() {
        // Copied to a local because currentItem is volatile and can become null between the check
        // and the use.
        AudioItem item = currentItem;
        return (item != null) && item.stream.isLive();
    }

    /**
     * The track's title, else its URL, else the no_track text.
     */
    public String getTrackTitle() {
        AudioItem item = currentItem;
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                return item.title;
            }
            if ((item.url != null) && (item.url.length() > 0)) {
                return item.url;
            }
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // In milliseconds; -1 until the track is prepared.
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    // In milliseconds; -1 until the track is prepared, and for a live stream.
    public int getDuration() {
        if (!prepared || isStreaming()) {
            return -1;
        }
        return player.getDuration();
    }

    /**
     * The new position is broadcast at once, so the seek bar and the time label follow without
     * waiting for the seek to finish. A track that is not prepared yet ignores it.
     */
    public void seekTo(int position) {
        if (prepared) {
            // No place is kept here; the next pause, reset or track end keeps it.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holding a playlist plays nothing by itself; PLAY does, except for the playlist a PLAY waits
     * for. A new copy of the held playlist (after a load or an expand) takes the player state,
     * and its current index moves to the playing track when it holds that track.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The field changes first, so playIndex and setState below act on the new playlist.
        Playlist oldPlaylist = playlist;
        playlist = newPlaylist;
        if (isAwaited(newPlaylist)) {
            int index = awaitedIndex;
            dropAwaitedPlaylist();
            // E.g. an awaited index of 7 in a five-track playlist falls back to startIndex.
            playIndex(newPlaylist.isValidIndex(index) ? index : startIndex);
            return;
        }
        // Handing over the same instance again changes nothing.
        if ((newPlaylist == null) || (newPlaylist == oldPlaylist)) {
            return;
        }
        if (newPlaylist.isSameAs(oldPlaylist)) {
            AudioItem item = currentItem;
            // E.g. the new copy's current index points at track 2 while the url at track 5 plays;
            // the index moves to 5 when the copy holds that url.
            if ((item != null) && !AudioItem.areSameTrack(newPlaylist.getCurrentItem(), item)) {
                int index = newPlaylist.indexOf(item);
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playbackState = state;
        } else if (oldPlaylist != null) {
            // For a different playlist only the old one is marked Stopped; the player and the new
            // playlist's playbackState are left as they are.
            oldPlaylist.playbackState = PlaybackState.Stopped;
        }
    }

    /**
     * The screens pass false: a screen taking the service over drops a PLAY still waiting for its
     * playlist. True takes up again a request whose load found no file.
     */
    public void setAutoPlay(boolean autoPlay) {
        if (autoPlay) {
            // Re-arms only a request whose id was kept; the manager receiver is not registered
            // again.
            this.autoPlay = awaitedPlaylistId != null;
        } else {
            dropAwaitedPlaylist();
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Read once into a local, as playlist is volatile and may be replaced between the check
        // and the read.
        Playlist p = playlist;
        return (p != null) ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return (p != null) ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        // The action constants are private, so the screens build their intents from these getters.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
