/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar, and drives playback by
 * sending intents to a bound AudioService while a bound AudioCacheService keeps per-track download
 * records. The playlist is built directly from resource arrays or, when expandable, is loaded or
 * expanded by Audio43015_PlaylistManager, which replies with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist. onStart binds both services and registers
 * four local-broadcast receivers; onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters. Shuffle and repeat modes live in a named preferences file and are re-read on
 * demand, and tracks can become ringtone, notification or alarm sounds after permission prompts.
 */
package fr.norvivan.sihrg;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
 * Passes itself to PlaylistAdapter as row click and row context-menu listener, and to the
 * control-bar buttons as their click listener, so every user action on the screen arrives in a
 * method of this class.
 */
public class Audio43015 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the
     * "material" parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Together with pendingItemIndex this remembers a sound request across a permission round
     * trip: the code is 1, 2 or 3 and -1 means nothing is pending. onActivityResult resumes only
     * when both fields differ from -1, and every outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so quick repeated taps on the mode
     * indicators replace the text of one toast instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Last text written by setTrackTitle, even when no title view was found. It is saved under
     * "StatusText", restored in onCreate, and compared with the no_track string to decide whether
     * service text may overwrite the title.
     */
    private String statusText;
    /**
     * Both colours are overwritten by applyThemeColors at the end of onCreate and again whenever
     * the toolbar swatch arrives; the mode indicators read them each time they are redrawn.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;
    /**
     * These four flags gate both the context menu entries built in onPlaylistItemCreateContextMenu
     * and the matching cases in onContextItemSelected, so a disabled entry is neither shown nor
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its own icon, otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareItemVisible = true;
    /**
     * Flipped on each blinker tick; a tick shows the time label when this is true and hides it
     * when false, so consecutive ticks alternate.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity and tied to the thread that constructs it; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once, by onServiceConnected or refreshPlaylistView, and reset to -1 so a later reconnect
     * does not replay it.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    /**
     * Reconciles the shown playlist with the service's on each connection: the service's playlist
     * is adopted when it is the same list, the shown list is handed over when the service has
     * none, and any pending autoplay is started last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose serviceRef yields an AudioService,
            // otherwise the cast throws; the result of get() is checked for null by the code below
            // before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar, times and title are refreshed first so they reflect the service even
            // when no playlist exists yet.
            refreshPlaybackUi();
            // Pausing may have happened while this screen was stopped and not receiving
            // broadcasts, so the blinking time label is restarted here when the service is paused
            // on this playlist.
            if ((audioService != null) && isPlaylistActive()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Nothing is reconciled until both a playlist and the service exist; a playlist that
            // arrives later goes through PlaylistManagerReceiver and mergeServicePlaylist instead.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different non-empty playlist is left alone, so another
                // screen's playback is not replaced just by opening this one.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Adopting the service's instance makes this screen and the service share one
                    // object, so current index and playback state changes show up here without
                    // copying; the adapter is pointed at that same instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it receives this screen's playlist, with
                    // autoplay off and start index 0 so nothing begins playing on its own.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay runs after reconciliation so playTrackAt hands the service the playlist
                // it should play. An explicit track index wins over autoPlayPending, which plays
                // track 0, and both are cleared so the request fires once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The shuffle and repeat icons are redrawn from the stored preferences once the
            // service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and onStart binds
            // again only when both this flag and serviceBindRequested are false.
            serviceBound = false;
        }
    };
    /**
     * serviceBindRequested is set before bindService returns a connection, so onStart and
     * playTrackAt do not issue a second bind while the first is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder contract as the audio connection: the binder must be a ServiceBinder
            // holding an AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The file name set here is the one AudioCacheServiceReceiver matches against the
            // LOADED broadcast, so both names must be changed together.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio43015_cache.dat");
            // With the service there, the rows' cache records are brought into line with the
            // files and the player. onStop cancels the task.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops any pending cache request, since it could only be
            // served through this binder.
            cacheBound = false;
            pendingCacheRequest = null;
        }
    };
    private boolean cacheBound;

    /**
     * Each receiver is null while unregistered; onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only the most recently started sync task is held here, and that is the one onStop cancels.
     */
    private CacheSyncTask cacheTask;

    // Toggles the current time label on and off while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // Until setCurrentTime or stopBlink has looked up the time view, a tick does nothing
            // and blinkVisible is not flipped.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing: each run reschedules itself on the seek
     * bar only if isPlaying is still true, so the chain stops by itself when playback stops, and
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // shows "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Posting on the seek bar ties the repeat to that view; once onStop nulls
                    // progressBar the next run finds no bar and does not reschedule.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Views and text of the track info dialog (id 2). The strings and scroll offset are saved in
     * onSaveInstanceState so the dialog can be refilled with the same content after the activity
     * is recreated.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog (id 3), with infoTask the loader
     * running for it; both are cleared when results arrive, when the dialog is cancelled, or in
     * onDestroy.
     */
    AudioItem infoItem;
    InfoTask infoTask;
    /**
     * Compared with a live track's URL in differsFromLastBad; when they are equal no stream scan
     * is started and empty info is shown. Being volatile, a write from any thread is seen by the
     * UI thread reads.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays have to be expanded by the playlist manager; it chooses
     * between manager load and expand and the direct resource build in onCreate, and gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are available.
     */
    private boolean autoPlayPending;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView playlistList;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshItem is the toolbar refresh item, or null when the menu has not been built or the
     * item was removed. startProgressWhenReady records that the refresh animation was wanted
     * before the item existed, so onCreateOptionsMenu can start it; needRefreshAction decides
     * whether the item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and it
     * decides whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After reconciliation it can be the very same object the
     * service plays.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRequest pendingCacheRequest;

    /**
     * Views found lazily and cached. onStop nulls titleView and progressBar, and playTrackAt nulls
     * titleView, so the next access looks them up again and refreshPlaybackUi rewrites the title.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the list of allowed parent class names from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43015_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers, which
        // follows onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio43015_activity_title);

        // The control bar is inflated from a ViewStub. Passing View.NO_ID lets the inflated root
        // keep the id from its own layout, and a null result hides the stub so no empty space
        // remains.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons swaps their
        // visibility on every state change.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is looked up without a null check, so the layout must contain
        // R.id.recycler.
        playlistList = (RecyclerView) findViewById(R.id.recycler);
        playlistList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistList.setLayoutManager(layoutManager);

        // True when a restored state had the info dialog open or an info lookup in progress; it
        // forces the playlist load to ignore the saved copy's age.
        boolean trackInfoActive = false;
        if (savedInstanceState != null) {
            // Every key read here must match a key written in onSaveInstanceState.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is pushed into the title view straight away, so the title
            // survives rotation before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags must survive recreation so the refresh item and its animation
            // return with the rebuilt menu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent, meaning no track should start on its own.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is already loading or expanding, for example after a rotation, its
        // result will arrive as a broadcast, so a second request is not started here.
        if (!Audio43015_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio43015_track_types, R.array.Audio43015_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a saved playlist file younger than that is acceptable.
                // When the info dialog is being restored the age limit is 0 instead.
                long maxAgeMillisecs = (!showingTrackInfo && !trackInfoActive) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable playlists are built straight from the four resource arrays, with
                // no manager round trip, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio43015/playlist_361573_266178_43015";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio43015_track_files, R.array.Audio43015_track_titles, R.array.Audio43015_track_descriptions, R.array.Audio43015_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name becomes the playlist id; the download-and-play action sends this
                // id as the PLAYLIST_ID extra.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation during a load the flags come from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio43015_track_types, R.array.Audio43015_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is in progress the refresh animation is requested again; if the
            // menu does not exist yet it starts once the menu is built.
            if (Audio43015_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadInto(this, contentAdLayout);

        // The default display can be null, in which case lastRotation keeps -1.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colours from the toolbar theme rather
        // than from a given text colour.
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad layout is looked up again rather than cached, since this can run after the view
        // hierarchy was rebuilt.
        AdManager.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled with interruption allowed and the references dropped,
        // so its callbacks find nothing to show.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // infoItem is stored only while a lookup is running; on restore its presence marks the
        // info dialog as active.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is open. Otherwise the key is not
        // written and restore falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon when visible, otherwise it
        // is removed so it does not appear in the overflow either.
        if (shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. If an animation was requested
        // before the menu existed, it is started now that refreshItem points at a real item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh action the field is nulled, so the animation helpers skip the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean didAction = false;

        // onPlaylistItemCreateContextMenu adds entries with the row position as item id and the
        // action as group id, so the id is the playlist index and the group picks the action;
        // group 6 opens track info.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Track info is shown through the progress dialog (id 3); its onPrepareDialog starts
            // the loader, which ends in showTrackInfo.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.stream.isLive();
                        infoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. The group number
                // travels on as the permission request code, and setSoundWithPermission still
                // checks storage permission when WRITE_SETTINGS is already granted.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                // describeTrack builds the shared text; the app-name text is the fallback when it
                // comes back empty. The intent is plain text, so any app accepting ACTION_SEND
                // text can receive it.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String trackDescription = describeTrack(audioItem);
                                String text = (trackDescription.length() == 0)
                                        ? getString(R.string.listening_to, getString(R.string.app_name))
                                        : trackDescription;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Download, then play. playIntent is handed to the cache service together with the
                // autoplay flag. The two PendingIntents get separate request codes from
                // IdGenerator, because PendingIntents with equal intents and the same request
                // code are shared by the system.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Download-and-play is offered only for downloadable tracks that are not
                        // live streams.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist listToPlay = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("fr.norvivan.sihrg.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", index);
                            intent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
                            if (listToPlay != null) {
                                intent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_ID", listToPlay.id);
                            }
                            intent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_MANAGER_PREFIX", Audio43015_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                intent.putExtra("fr.norvivan.sihrg.extra.TITLE", title);
                            }
                            // The playlist manager load intent for Audio43015_playlist.json goes
                            // into the play intent as a PendingIntent.
                            Intent loadIntent = Audio43015_PlaylistManager.createLoadIntent(this, "Audio43015_playlist.json");
                            intent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // With the cache service bound the download is started through its
                            // method; otherwise the same request goes as a DOWNLOAD intent that
                            // also carries the autoplay flag and the play PendingIntent.
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("fr.norvivan.sihrg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(downloadIntent);
                                }
                                didAction = true;
                            } else {
                                // A null PendingIntent means nothing can be started; the error
                                // toast is shown and the item still counts as handled.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Plain download without autoplay, through the bound service when available,
                // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                                return true;
                            }
                            Intent intent = new Intent("fr.norvivan.sihrg.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                            intent.putExtra("fr.norvivan.sihrg.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so with
                // no binding the item falls through as handled with no effect.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row and count as an action.
                case 14:
                case 15:
                    playTrackAt(index);
                    didAction = true;
                    break;
                // Pause and stop (groups 16 and 17) act only when the row is the one the service
                // is playing from this same playlist; for any other row the choice does nothing.
                case 16:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                // Restart from the beginning: the playing track is rewound in the service and its
                // stored progress reset; any other track only has its stored progress reset, which
                // needs the bound cache service. The list is redrawn only when something changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayingIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.urlAt(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.urlAt(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.url);
                                return true;
                            }
                            // Without a bound cache service the cached file is removed by a DELETE
                            // intent instead.
                            Intent intent = new Intent("fr.norvivan.sihrg.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("fr.norvivan.sihrg.extra.FROM_URI", audioItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // Unknown groups go to the superclass and are not counted as handled here.
                default:
                    return super.onContextItemSelected(item);
            }

            // didAction is set only by download-and-play and the play groups.
            if (didAction) {
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }

        // An item id of -1 carries no playlist position, so the superclass handles it.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;

        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                value = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                value = true;
                break;
            // The list position and playback state are saved before expanding, since the expansion
            // replaces the playlist and refreshPlaylistView restores the saved scroll position.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                value = true;
                break;
            // The shuffle cases leave value false, so the item is also passed to the superclass
            // below.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices are handled here only when a playlist exists; without one they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    value = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    value = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    value = true;
                }
                break;
            // Share text preference order: the service's current track, as the listening_to text
            // for its title plus a space and its URL; then the shown playlist's current item
            // through describeTrack; then the app name. A title equal to the no_track string is
            // skipped, so only the URL may remain.
            case R.id.share:
                String message = "";

                value = true;
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = describeTrack(currentItem);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, getString(R.string.app_name));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            default:
                break;
        }

        // Anything not handled above is passed to the superclass.
        if (!value) {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart, following the manager's stored
        // status: EXPANDED expands again, SAVED loads the file with a 24 hour age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio43015_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause so refreshPlaylistView can restore the list position the next time
        // it runs.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // reconciles playlists. The request flag stops a second bind while this one is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("fr.norvivan.sihrg.audio.action.START", null, this, AudioService.class);
            intent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set as soon as the bind is asked for, so onStop unbinds even before the
        // connection arrives.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts from the audio service; the service sends them as local broadcasts,
        // so only this process's LocalBroadcastManager delivers them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.sihrg.broadcast.STATE_CHANGED");
            filter.addAction("fr.norvivan.sihrg.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.norvivan.sihrg.broadcast.POSITION_CHANGED");
            filter.addAction("fr.norvivan.sihrg.broadcast.TRACK_CHANGED");
            filter.addAction("fr.norvivan.sihrg.broadcast.ERROR");
            // Each filter adds CATEGORY_DEFAULT, so the broadcasts are matched under that category
            // as well as by action.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.sihrg.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.sihrg.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.norvivan.sihrg.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If the service is not connected yet this shows the idle state; onServiceConnected
        // refreshes again once it is.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding it.
        if (playlistExpandable && !Audio43015_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads activity fields from a worker thread, so it is cancelled before the
        // services are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so onStart binds again. A bind still waiting for its connection is
        // ended too.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these two views makes the next refreshPlaybackUi and setTrackTitle look them up
        // again, and stopping the refresh animation also clears startProgressWhenReady.
        titleView = null;
        progressBar = null;
        stopRefreshAnimation();
    }

    private void loadPlaylist(long expirationTime) {
        // Asks the manager to load the saved playlist file; the reply is PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
        Intent intent = new Intent("fr.norvivan.sihrg.Audio43015.PlaylistManager.action.LOAD", null, this, Audio43015_PlaylistManager.class);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME", "Audio43015_playlist.json");
        // The age limit is sent as MAX_AGE_MILLISECS; onCreate passes 24 hours or 0 and onRestart
        // passes 24 hours.
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.sihrg.Audio43015.PlaylistManager.action.SAVE", null, this, Audio43015_PlaylistManager.class);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME", "Audio43015_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts the
        // service.
        Audio43015_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Built with the application context.
        Intent intent = new Intent("fr.norvivan.sihrg.Audio43015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio43015_PlaylistManager.class);
        // Builds an empty template with the same storage key, source, modes and id as the resource
        // playlist in onCreate and leaves it in the manager's static slot; the manager receives
        // the four array resource ids alongside it.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio43015/playlist_361573_266178_43015";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio43015_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43015_track_files);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43015_track_titles);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43015_track_descriptions);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43015_track_types);
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.FILENAME", "Audio43015_playlist.json");
        // The expanded list is also saved to Audio43015_playlist.json, so the EXPANDED branch of
        // PlaylistManagerReceiver does not save it again.
        intent.putExtra("fr.norvivan.sihrg.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    void refreshPlaylistView() {
        // Can be reached before onCreate has set up the recycler view, in which case there is
        // nothing to fill.
        if (playlistList == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so the list keeps its
        // adapter across reloads.
        if (playlistList.getAdapter() == null) {
            playlistList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio43015));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        // Restores the list position stored under "listIndex" by savePlaybackState; 0 when nothing
        // was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay needs both a playlist and the service. A track starts only when the service is
        // preparing or paused on another playlist, so a track already playing from this list is
        // not restarted.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The explicit track request is dropped even when it did not play, so it is never
                // tried again.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay request: return without clearing autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the whole playlist to the service and asks for its current index, or 0
            // when there is no playlist, so playback resumes at the row the list has selected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service;
                // otherwise only the playlist's own index moves and the rows are redrawn, with
                // nothing played.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the indicator toggles between sequential and shuffle and shows the
                // matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves to the next repeat mode: OFF to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, ALL_TRACKS back to OFF, each with its own toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onPlaylistItemCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            // The menu is built only for valid indices, and the track info entry needs a non-null
            // item, whose title then heads the menu.
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Item id is the row position and the group id is the action that
                    // onContextItemSelected switches on.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires telephony, matching the check in
                // setTrackAsSound.
                if (ringtoneEnabled && hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE on top of WRITE_SETTINGS. requestCode 1, 2 or 3
     * picks ringtone, notification or alarm, which map to sound types 1, 2 and 4. trackId is a
     * playlist index. Both are kept in fields because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the index back from pendingItemIndex.
     */
    private void setSoundWithPermission(int requestCode, int trackId) {
        permissionRequestCode = requestCode;
        pendingItemIndex = trackId;
        // Without storage permission the request either goes through a rationale dialog or
        // straight to the system prompt; both end in onRequestPermissionsResult under the same
        // request code, and the method returns without setting anything now.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the field, which equals requestCode here, because the
                                // dialog answer arrives later.
                                ActivityCompat.requestPermissions(Audio43015.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                // Declining or any other button drops the pending request.
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, responseListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // With permission held the code maps to the RingtoneManager type, for example 2 becomes
        // TYPE_NOTIFICATION, and the pending fields are reset.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        permissionRequestCode = requestCode;
        pendingItemIndex = trackId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener responseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // OK opens the system screen for this package's WRITE_SETTINGS permission;
                        // its result comes back to onActivityResult under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:fr.norvivan.sihrg"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, responseListener, cancelListener);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound codes from setSoundWithPermission; only a granted
        // first result sets the sound, for the index kept in pendingItemIndex.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, the pending request ends here.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the WRITE_SETTINGS screen. The result code is not
        // consulted; the permission is checked again instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resuming goes through setSoundWithPermission, which may still ask for storage
                // permission before the sound is set.
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isPlaylistActive() {
        // The gate for service-driven controls: true only when a service reference exists and the
        // shown playlist isSameAs the service's.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is stored in the playlist first, so the row shows as current even when no
            // service is there yet.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter, so the row must exist in the list for playback to
        // start.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        // The service gets the playlist and a PLAY intent for the index, with autoplay off.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the title view makes refreshPlaybackUi take the new track's title.
            titleView = null;
            // If the service is not bound yet, the same intent is used to bind, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's playlist, and exactly one of the
        // two is visible at a time.
        boolean active = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Sequential resets the icon and uses the inactive colour; shuffle only recolours the
            // current icon with the active colour.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            // The shown playlist's mode is set and, for shuffle, its order shuffled.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode. It is shuffled separately only when it is a
        // different instance, so a shared object is not shuffled twice.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = (playlist == null) || !servicePlaylist.isSameInstance(playlist);
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by name under "PLAYLIST_MODE" with commit, which writes
        // synchronously, and getShuffleMode reads it back from there.
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service is told first, then the shown playlist, and the mode is stored under
        // "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    private void updateModeIndicators() {
        // Both icons are driven by the stored preferences, not by the playlist objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor e = preferences.edit();
                if (e != null) {
                    e.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The playback state and current track are stored only when a playlist
                        // exists; the list position is stored in every case.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop nulls the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // The active branch runs only when the service is playing from this screen's playlist;
            // otherwise everything is reset to the idle state.
            if ((audioService != null) && isPlaylistActive()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and duration share the
                    // service's time unit.
                    progressBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the status is the no_track text, so a now-playing text
                    // from a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    String timeText;
                    // A position of -1 sets the bar to 0 and the label to "0:00"; the total time
                    // shows "0:00" for a duration of -1.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        progressBar.setProgress(currentPosition);
                        timeText = TimeFormat.format(currentPosition);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    // Polling is started only while playing; progressUpdater keeps itself going
                    // from there.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only when this playlist is the one playing; the time
                // label follows the drag in every case.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: bar disabled and zeroed, times "0:00", title set to no_track,
                // blinking stopped and rows redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = playlistList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int primaryTextColor) {
        // A swatch of -1 means no colour was extracted, so the control bar keeps its background.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    private void applyThemeColors(int textColor) {
        // For -1 the active colour comes from the toolbar theme's contrast colour; if the theme
        // attribute is missing the previous active colour stays.
        if (textColor == -1) {
            int attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                int theme = ThemeUtils.resolveTheme(this, attr);
                activeColor = ThemeUtils.getContrastColor(theme);
            }
        } else {
            activeColor = textColor;
        }

        // The inactive colour starts equal to the active one and becomes a tint of it when a
        // toolbar theme exists; play, pause, previous, next and the text views take the active
        // colour, the shuffle and repeat indicators the inactive one.
        inactiveColor = activeColor;

        int attr = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int theme = ThemeUtils.resolveTheme(this, attr);
            inactiveColor = ThemeUtils.getTintColor(theme, activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    private boolean differsFromLastBad(String url) {
        // A null URL is treated as not different, so no stream scan is started for it.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
        // The path comes from the cache service, so the check fails while it is unbound; an empty
        // or null name also fails before the disk is touched.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Adopts the service's playback position and state into a newly loaded playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's playlist matches the old shown playlist, no index search is
                // needed and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing; otherwise the item is looked up in the new list, first as an item
                    // and then by URL, and -1 results when neither matches.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid in the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // In every case that reaches here the service is given the new playlist, and a service
            // that had none receives it directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
        // Clearing these first means the progress dialog's cancel handler finds no task and does
        // nothing.
        infoTask = null;
        infoItem = null;

        if (handler == null) {
            return;
        }
        // Dialog calls must run on the handler's thread, so the body is posted rather than run
        // directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog is removed, not just dismissed, so onCreateDialog builds it
                // again next time.
                removeDialog(3);
                String shoutcast = "";
                // Info counts only when present and not the empty instance; then a song title is
                // appended after a blank line, and status, listeners, peak, maximum and bitrate
                // are joined with the platform line separator.
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    String newLine = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = trackItem.title + newLine + newLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    int resId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    shoutcast = getString(resId) + newLine
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = trackItem.title;
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are emptied here, so updateTrackInfoViews hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = trackItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBad(trackItem.url);
            }
        });
    }

    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String trackTitle = item.title;
            // With a title, the details are appended in parentheses: album first, then artist,
            // then year, comma separated. Example: title "Intro", album "Live", no artist or year
            // gives "Intro (Live)"; a URL, if any, follows after a space.
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    String details = trackTitle + " (";
                    if (haveAlbum) {
                        details += album;
                        if (haveArtist) {
                            details += ", " + artist;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveArtist) {
                        details += artist;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            details += year;
                        }
                    }
                    trackTitle = details + ")";
                }
                message = trackTitle;
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            } else {
                // Without a title only the URL is used, or nothing when it is empty too.
                String trackUri = item.url;
                if ((trackUri != null) && (trackUri.length() > 0)) {
                    message = item.url;
                }
            }
        }
        // Every result goes through the listening_to string, including an empty message.
        message = getString(R.string.listening_to, message);
        return message;
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            // Blinking stops only once the time view is known, and the label is forced visible so
            // it does not stay hidden mid-blink.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation() {
        boolean ready = true;
        // With a refresh item its action view is expanded now; otherwise startProgressWhenReady
        // asks onCreateOptionsMenu to start it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            ready = false;
        }
        startProgressWhenReady = ready;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // One Toast is created on first use and its text replaced each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String nowPlayingText) {
        // statusText is updated even when the title view is missing, so the text survives until
        // the view exists.
        statusText = nowPlayingText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(nowPlayingText);
        }
    }

    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, valid index, not a live stream, and
        // telephony for ringtones; each failure shows its own toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.stream.isLive()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // The item, the playlist folder and the ringtone type go to SetRingtoneService, which
            // does the work.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("fr.norvivan.sihrg.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("fr.norvivan.sihrg.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("fr.norvivan.sihrg.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static String getAnalyticsEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, dialog 3 is the indeterminate progress shown while info is
        // fetched.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, so its scroll offset
                                // is no longer saved.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running loader and removes the dialog; with no task
                        // the dialog is only dismissed by the framework.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before every showDialog, so each display of dialog 3 starts a new fetch.
        switch (id) {
            case 2:
                updateTrackInfoViews();
                break;
            case 3:
                final AudioItem track = infoItem;
                if (track != null) {
                    // Live streams are scanned with InfoLoaderTask unless the URL equals
                    // lastBadHtml, in which case empty info is shown straight away.
                    if (track.stream.isLive()) {
                        if (differsFromLastBad(track.url)) {
                            infoItem = track;
                            InfoLoaderTask task = new InfoLoaderTask(new Audio43015ScanListener(this, track));
                            infoTask = task;
                            task.execute(new String[]{track.url});
                            return;
                        }
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }
                    infoItem = track;
                    // Asset tracks are read through an AssetFileDescriptor. With folder "audio"
                    // and file "a.mp3" the path opened is "audio/a.mp3"; an empty or null folder
                    // uses the file name alone.
                    if (track.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(new Audio43015TrackInfoCallback(this, track));
                        infoTask = loader;
                        try {
                            String fileName = track.url;
                            String folder = playlist.folder;
                            String fullPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the task state is cleared and an
                            // error runnable is posted through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Audio43015TrackInfoError(this));
                            }
                        }
                        return;
                    }
                    // Any other track is fetched from its URL by RemoteInfoTask.
                    RemoteInfoTask remoteLoader = new RemoteInfoTask(new Audio43015TrackInfoCallback(this, track));
                    infoTask = remoteLoader;
                    remoteLoader.execute(new String[]{track.url});
                } else if (handler != null) {
                    // With no item the progress dialog is removed in a posted runnable, which runs
                    // after onPrepareDialog returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields; onPrepareDialog calls it
     * for dialog 2.
     */
    void updateTrackInfoViews() {
        // Nothing is filled unless the dialog is marked open and its view exists.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider line and text only when the text is non-empty, and hides all three
            // otherwise.
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless this screen's playlist is the one the service is
            // playing, so another list's playback does not change these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("fr.norvivan.sihrg.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("fr.norvivan.sihrg.extra.STATE");
                intent.getIntExtra("fr.norvivan.sihrg.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because valueOf throws
                // otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                // Preparing shows the new title and pause button with the time at zero; Stopped
                // resets progress and blanks the title unless it already shows no_track; Playing
                // refreshes the whole bar; Paused shows play and starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn, whatever the state.
                RecyclerView.Adapter adapter = playlistList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.sihrg.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("fr.norvivan.sihrg.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("fr.norvivan.sihrg.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("fr.norvivan.sihrg.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A stopped service's text is blanked
                // unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"fr.norvivan.sihrg.broadcast.TRACK_CHANGED".equals(action)
                    && "fr.norvivan.sihrg.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED reaches none of these
                // branches.
                String errorMessage = intent.getStringExtra("fr.norvivan.sihrg.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On a fresh start the cache file loads after the service connects, so its records are synced
     * again once it has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a LOADED broadcast for the same file set in the cache connection starts a sync.
            if ("audio_cache.dat".equals(intent.getStringExtra("fr.norvivan.sihrg.extra.FILENAME"))) {
                startCacheSync();
            }
        }
    }

    private void startCacheSync() {
        // A new task is created each time, since an AsyncTask can run only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = Audio43015.this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"fr.norvivan.sihrg.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "fr.norvivan.sihrg.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service is switched to the new list only when it has no playlist or already
            // plays the old shown one; this is decided before playlist is replaced below.
            boolean updateService = true;
            if ("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes from the manager's static slot; the modes from preferences are
                // applied to it before the service sees it.
                Playlist currentPlaylist = Audio43015_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Service position and state are merged into the new list before the view is
                    // filled.
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlaylistActive()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            } else if ("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved again here and the refresh
                // animation ends.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio43015_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "fr.norvivan.sihrg.Audio43015.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name for valueOf; only
                // ERROR_EXPANDING has an effect, stopping the animation.
                String value = intent.getStringExtra("fr.norvivan.sihrg.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String value = Playlist.RepeatMode.OFF.name();
            value = preferences.getString("REPEAT_MODE", value);
            // The stored name must be a RepeatMode constant, otherwise valueOf throws;
            // setRepeatMode writes only name() values, and the default is OFF.
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        // The playlist, then the service, then OFF are used only when no preferences object is
        // available.
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String value = Playlist.ShuffleMode.SEQUENTIAL.name();
            value = preferences.getString("PLAYLIST_MODE", value);
            // Same rule as repeat mode: the stored value must be a ShuffleMode name, SEQUENTIAL by
            // default.
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private SharedPreferences getActivityPreferences() {
        // Modes live in this named preferences file, while the list position uses getPreferences
        // in savePlaybackState and refreshPlaylistView.
        String prefsName = "fr.norvivan.sihrg.AudioActivity";
        return getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Brings the cache service's per-track records into line with the files on disk and the
     * player's state, on a worker thread, and redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio43015 activity;

        /**
         * Reads activity fields from the worker thread; the activity reference is set by
         * startCacheSync before execute.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true whenever a record is changed, which decides whether onPostExecute
            // redraws the list.
            boolean result = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean queueEnabled = CacheSettings.isQueueEnabled();

                // With the service known, the current track is its current item when it plays this
                // playlist, or an empty item otherwise, which matches no track.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks for cancellation before each track, so onStop can end it
                    // early.
                    for (int i = 0; (i < trackCount) && !this.isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.url;
                            boolean isCurrentTrack = trackItem.isSameTrack(currentItem);
                            // Records exist only for tracked URLs. A pinned record is marked not
                            // downloaded when caching is off or its file is missing.
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(trackUri);
                                if (cacheInfo.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheInfo.filePath))) {
                                        activity.cacheService.setDownloaded(trackUri, false);
                                        result = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED record is confirmed when its file
                                    // exists and caching is enabled, otherwise reset to NONE; for
                                    // example a deleted file turns it to NONE.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.filePath)) {
                                        activity.cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                // Queued tracks start downloading when queueing is enabled and the
                                // track is downloadable and not live; a PLAYING or STREAMING
                                // record for any track that is not the current one becomes
                                // STOPPED.
                                CacheItem.CacheState state = cacheInfo.state;
                                if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.stream.isLive()) {
                                        activity.cacheService.downloadFile(trackItem.url);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state it is
                            // skipped.
                            if (samePlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(trackUri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the downloaded and pinned records are reconciled,
                    // using the same rules as above.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !this.isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.url;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(trackUri);
                                if (cacheInfo.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(trackUri, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheInfo.filePath)) {
                                        activity.cacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Wrapped as a Boolean because the task is declared with raw types.
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task or an unchanged result leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean resultObj = (Boolean) result;
            if (!this.isCancelled() && resultObj && (activity.playlistList != null)) {
                RecyclerView.Adapter adapter = activity.playlistList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
