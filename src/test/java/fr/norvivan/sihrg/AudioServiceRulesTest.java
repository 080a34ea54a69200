/*
 * Exercises AudioService directly through onStartCommand, idling the main looper after each
 * command and advancing its clock to end tracks. Playlists are built with generated URLs and
 * titles, and broadcast listeners record state names and error messages in order. The three tests
 * cover three rules. Playback follows a shuffled order until repeat-off stops it. A scheduled
 * player error stops playback with a message naming the track. A PLAY naming another playlist
 * waits until a matching playlist arrives through onPlaylistLoaded or onPlaylistExpanded.
 */
package fr.norvivan.sihrg;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService's own rules, driven by its intents without a screen: the shuffled play order, an
 * error while playing, and a PLAY that waits for another playlist. Every source plays 1 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceRulesTest {
    /**
     * Prefix sent as PLAYLIST_MANAGER_PREFIX; the PLAYLIST_NOT_LOADED broadcast below is sent
     * under it.
     */
    private static final String PREFIX = "fr.norvivan.sihrg.Test.PlaylistManager.";
    private Host host;
    private AudioService audio;

    @Before
    public void setUp() {
        host = new Host();
        audio = host.audio;
    }

    @Test
    public void tracksThatEndFollowTheShuffledOrderThenStop() {
        Playlist playlist = playlist("p", 5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        List<Integer> order;
        // Reshuffles until the order differs from 1, 2, 3, 4, so that following plain list order
        // could not pass the checks. Each pass records four MANUAL advances from index 0, then
        // resets to 0.
        do {
            playlist.shuffle();
            order = new ArrayList<>();
            for (int i = 1; i < 5; i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                order.add(playlist.getCurrentIndex());
            }
            playlist.setCurrentIndex(0);
        } while (order.equals(Arrays.asList(1, 2, 3, 4)));
        audio.setPlaylist(playlist);
        send(play(0, null));
        for (int index : order) {
            // Each 1000 ms step ends the current track, so the next index of the recorded order
            // must be playing.
            advance(1000);
            assertTrue(audio.isPlaying());
            assertSame(playlist.getItem(index), audio.getCurrentItem());
        }
        // Repeat off: the last track of the order ends playback.
        advance(1000);
        assertFalse(audio.hasTrack());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
    }

    @Test
    public void anErrorWhilePlayingStopsAndSaysWhichTrack() {
        // Duration 1000 ms and no preparation delay. The error is raised 300 ms into playback,
        // with codes 1 and 0.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(1000, 0);
        failing.scheduleErrorAtOffset(300, 1, 0);
        // Every data source gets this same failing info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        List<String> seen = listen("fr.norvivan.sihrg.broadcast.STATE_CHANGED", "fr.norvivan.sihrg.broadcast.ERROR");
        audio.setPlaylist(playlist("p", 2));
        send(play(1, null));
        // 400 ms passes the 300 ms error but not the 1000 ms end, so the stop comes from the
        // error.
        advance(400);
        assertFalse(audio.hasTrack());
        // Track 1 is the title playlist() gives index 1.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Unable to play Track 1"), seen);
    }

    @Test
    public void aPlayNamingAnotherPlaylistWaitsForItsLoad() {
        audio.setPlaylist(playlist("held", 2));
        send(play(0, null));
        assertTrue(audio.isPlaying());

        Intent load = new Intent("test.LOAD", null, host.app, Audio43016_PlaylistManager.class);
        send(play(1, "wanted").putExtra("fr.norvivan.sihrg.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // While the service waits, the held playlist's track is dropped.
        assertFalse(audio.hasTrack());
        assertTrue(load.filterEquals(shadowOf(host.app).getNextStartedService()));
        // A loaded playlist with a different id does not end the wait.
        AudioService.onPlaylistLoaded(playlist("other", 2));
        Host.idle();
        assertFalse(audio.hasTrack());
        Playlist wanted = playlist("wanted", 2);
        AudioService.onPlaylistLoaded(wanted);
        // A short advance lets the queued start run.
        advance(10);
        assertSame(wanted, audio.getPlaylist());
        assertSame(wanted.getItem(1), audio.getCurrentItem());
        assertTrue(audio.isPlaying());

        // A load that finds no file ends the wait; the expand that follows takes it up again.
        send(play(0, "expanded"));
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED"));
        Host.idle();
        // Once the not-loaded broadcast has been heard, even a load with the matching id does not
        // start play.
        AudioService.onPlaylistLoaded(playlist("expanded", 2));
        Host.idle();
        assertFalse(audio.hasTrack());
        Playlist expanded = playlist("expanded", 2);
        AudioService.onPlaylistExpanded(expanded);
        advance(10);
        assertSame(expanded.getItem(0), audio.getCurrentItem());
        assertTrue(audio.isPlaying());
    }

    //==============================================================================================
    /** A PLAY of the track, naming its playlist when one is given. */
    private Intent play(int index, String playlistId) {
        // getPlayAction supplies the action the service treats as PLAY.
        Intent intent = new Intent(audio.getPlayAction()).putExtra("fr.norvivan.sihrg.extra.TRACK_INDEX", index);
        if (playlistId != null) {
            intent.putExtra("fr.norvivan.sihrg.extra.PLAYLIST_ID", playlistId)
                    .putExtra("fr.norvivan.sihrg.extra.PLAYLIST_MANAGER_PREFIX", PREFIX);
        }
        return intent;
    }

    private void send(Intent intent) {
        audio.onStartCommand(intent, 0, 1);
        // Idling runs what the command posted to the main looper before the test checks state.
        Host.idle();
    }

    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            // Example: playlist("p", 2) gives BASE/p/0.mp3 and BASE/p/1.mp3, titled Track 0 and
            // Track 1. Putting the id in each URL keeps the tracks of different playlists apart.
            files[i] = LocalServer.BASE + "/" + id + "/" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // The id serves as both builder arguments, and the third array holds only nulls.
        return new Playlist.PlaylistBuilder(id, id).addTracks(files, titles, new String[size], types).build();
    }

    private List<String> listen(String... actions) {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("fr.norvivan.sihrg.extra.STATE");
                // State broadcasts carry STATE and an ERROR carries its message instead, so one
                // list keeps both in arrival order.
                seen.add(state != null ? state : intent.getStringExtra("fr.norvivan.sihrg.extra.ERROR_MESSAGE"));
                // Unregistering on ERROR means nothing after the error is recorded.
                if (intent.getAction().endsWith("ERROR")) LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
        }, filter);
        return seen;
    }

    private static void advance(long ms) {
        // Advances the main looper's clock and runs every task due by then, which is how track
        // ends and player errors fire.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
