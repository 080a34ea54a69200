/*
 * Drives each of three screens through its real views and menus, knowing how many rows each shows:
 * 4 for Audio43015 and 5 for the two expandable ones. Every action goes through a helper that runs
 * the host afterwards, so service work and view updates have landed before anything is checked.
 * ShadowMediaPlayer reports every source as 3000 ms long, and the timings rely on that, such as a
 * 0:03 total or 3100 ms to pass a track's end. The host's audio service is asserted alongside the
 * labels, the button visibility and the toasts.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each screen, driven through its views and menus as a user would: open
 * it, play its rows, switch the shuffle and repeat modes, share. Every source plays 3 s.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {
    /**
     * The runs are named by the screen's simple name, the second column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio43015.class, "Audio43015", 4},
                {Audio43016.class, "Audio43016", 5},
                {Audio43017.class, "Audio43017", 5}});
    }

    private final Class<? extends Activity> screen;
    private final String name;
    private final int rows;
    private Host host;
    private ActivityController<? extends Activity> controller;
    private ActivityController<? extends Activity> otherController;
    private Activity activity;

    public ScreenPlaybackTest(Class<? extends Activity> screen, String name, int rows) {
        this.screen = screen;
        this.name = name;
        this.rows = rows;
    }

    @Before
    public void open() throws IOException {
        LocalServer.start();
        // The static cache registry outlives a test; a test starts with no stored places.
        AudioCacheService.putCache("audio_cache.dat", null);
        host = new Host();
        // A MediaInfo of 3000 ms duration with no preparation delay, so a track starts as soon as
        // it is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = host.open(screen);
        activity = controller.get();
    }

    @After
    public void close() {
        // Both controllers are checked for null, since otherController is only opened by one test.
        if (controller != null) controller.pause().stop().destroy();
        if (otherController != null) otherController.pause().stop().destroy();
    }

    @Test
    public void opensWithItsTracks() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(rows, list.getAdapter().getItemCount());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Live stream", rowTitle(rows - 1));
        // Before any tap the screen shows no track and zero times.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        if (rows == 5) {
            // The expandable list was expanded from playlist.m3u and saved.
            assertEquals("Remote One", rowTitle(2));
            assertTrue(activity.getFileStreamPath(name + "_playlist.json").exists());
        }
    }

    @Test
    public void playsThroughTheControls() {
        tapRow(0);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        // The 3000 ms duration shows as 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // After 1200 ms the label rounds down to 0:01, and the seek bar, counted in milliseconds,
        // is past 1000.
        advance(1200);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);

        click(R.id.pause);
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // While paused, the current time label blinks: it is hidden at 600 ms after the pause and
        // shown again at 1100 ms.
        advance(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(visible(R.id.pause));
        assertTrue(host.audio.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // Resuming continues from the paused position instead of starting over.
        assertTrue(host.audio.getPosition() >= 1000);

        // Dragging the seek bar seeks the track and moves the time label.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.audio.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());

        menu(R.id.stop);
        assertFalse(host.audio.hasTrack());
        // After a stop the title may be either blank or "No track".
        assertTrue(Arrays.asList("", "No track").contains(text(R.id.track_title)));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, seekBar.getProgress());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));

        // A source that can't be played shows the error as the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/stream"), new IOException("down"));
        tapRow(rows - 1);
        assertEquals("Unable to play Live stream", text(R.id.track_title));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void nextAndPreviousOnlyMoveTheCursorWhileAnotherScreenPlays() {
        // The other screen is Audio43016 unless that would be this screen's own class.
        Class<? extends Activity> otherScreen = (screen == Audio43015.class) ? Audio43016.class : Audio43015.class;
        otherController = host.open(otherScreen);
        Activity other = otherController.get();
        ((PlaylistAdapter.ItemClickListener) other).onPlaylistItemClick(1);
        host.run();
        // From no selection, next, next, next, then prev leaves this screen's cursor on row 1
        // without touching what plays.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(row(1).isSelected());
        assertFalse(row(0).isSelected());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("Tone B", host.audio.getTrackTitle());
        assertTrue(host.audio.isPlaying());
        // The playing playlist is still the other screen's, whose id is its class name.
        assertEquals(other.getClass().getName(), host.audio.getPlaylist().id);
    }

    @Test
    public void aTrackThatEndsGoesOnAsTheRepeatModeSays() {
        menu(R.id.repeat_mode_single);
        tapRow(1);
        // 3100 ms passes the 3000 ms end; with one-track repeat Tone B starts again, so its
        // position is back under 1000.
        advance(3100);
        assertEquals("Tone B", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.getPosition() < 1000);

        menu(R.id.repeat_mode_all);
        tapRow(rows - 1);
        // With repeat-all, the end of the last row wraps to Tone A.
        advance(3100);
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(host.audio.isPlaying());

        menu(R.id.repeat_mode_off);
        // With repeat off, Tone A ends into Tone B, but the end of the last row stops playback.
        advance(3100);
        assertEquals("Tone B", text(R.id.track_title));
        tapRow(rows - 1);
        advance(3100);
        assertFalse(host.audio.hasTrack());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesShowAToastAndAreKept() {
        // Shuffle toggles on and off, while repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
        // OFF, each with its own toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, host.audio.getRepeatMode());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());

        // The recreated screen starts from the kept modes: the next tap turns each one off.
        controller.recreate();
        host.run();
        activity = controller.get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        // This context item, with item id 0 and group 4, shares row 0 and is handled by the screen
        // itself.
        RoboMenuItem share = new RoboMenuItem(0);
        share.setGroupId(4);
        assertTrue(activity.onContextItemSelected(share));
        assertShared("Listening to Tone A tone_a.wav");

        tapRow(1);
        // The share menu item shares the track now playing, Tone B.
        menu(R.id.share);
        assertShared("Listening to Tone B tone_b.wav");
    }

    //==============================================================================================
    private void assertShared(String text) {
        // getNextStartedActivity consumes the intent, so each check sees the share started since
        // the previous one.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private View row(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row is scrolled into view and the looper idled so its view holder is bound; an
        // unbound position would have no holder.
        list.scrollToPosition(row);
        Host.idle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private String rowTitle(int row) {
        return ((TextView) row(row).findViewById(R.id.row_title)).getText().toString();
    }

    private void tapRow(int row) {
        row(row).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private void advance(long ms) {
        // The main looper's clock moves by ms so timed callbacks fire, then host work runs.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        host.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
