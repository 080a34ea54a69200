/*
 * Runs each test once per screen class from screens(), each time with a LocalServer reset and a
 * new Host. tearDown closes the host and resets both the server and Host's static state, so the
 * next screen's run starts without them. Both tests drive the screen through context(), which
 * hands it a menu item carrying a row and an action group and then calls Host.idle. info() and
 * close() wrap the track-info dialog round trip. setAsSound checks the ContentResolver's recorded
 * updates and the intents Host records as started.
 */
package fr.norvivan.sihrg;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track info and set as sound on each screen, through the row context menu: track info (group 6)
 * and set as ringtone, notification or alarm sound (groups 1 to 3).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoAndSoundTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array is one constructor argument list; the name pattern {0} labels each run
        // with its screen class.
        return Arrays.asList(new Object[][]{{Audio43015.class}, {Audio43016.class}, {Audio43017.class}});
    }

    private final Class<? extends Activity> screen;
    private LocalServer server;
    private Host host;

    public TrackInfoAndSoundTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Clears whatever an earlier test put on the server, such as the /7.html page below,
        // before this test opens a screen.
        server.reset();
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
        server.reset();
        Host.reset();
    }

    @Test
    public void trackInfo() throws Exception {
        ActivityController<? extends Activity> controller = host.open(screen);
        Activity activity = controller.get();
        // The live stream is the adapter's last row, e.g. with 5 rows the stream is row 4.
        int stream = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;

        // The live stream: the station's status page on 127.0.0.1
        Dialog info = info(activity, stream);
        assertEquals("Live stream\n\nLocal Song", text(info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 12 (20 unique)\nPeak listeners: 30\nMax listeners: 100"
                + "\nBitrate: 128 kbps", text(info, R.id.shoutcast_text));
        close(activity, info);

        // An asset whose tags are registered
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor probe = activity.getAssets().openFd(screen.getSimpleName() + "/tone_a.wav");
        DataSource source = DataSource.toDataSource(probe.getFileDescriptor(), probe.getStartOffset(), probe.getLength());
        // Only the probe's offset and length are needed, so it is closed before the metadata is
        // registered.
        probe.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        info = info(activity, 0);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Some Artist", text(info, R.id.artist_text));
        assertEquals("Some Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(activity, info);

        // A stream whose status page is junk: the item's own title and description, and the page kept
        String junk = "<html><body>no status here</body></html>";
        // Serves a page with no status as /7.html, so the dialog falls back to the item's own
        // title and description and hides the status text.
        server.put("/7.html", "text/html", junk);
        info = info(activity, stream);
        assertEquals("Live stream", text(info, R.id.title_text));
        assertEquals("A live stream on the local server", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(activity, info);
        Bundle saved = new Bundle();
        // The unusable page is kept in the saved state under LastBad7Html, and this compares it
        // with junk exactly.
        controller.saveInstanceState(saved);
        assertEquals(junk, saved.getString("LastBad7Html"));

        // A playlist left from an earlier run names an asset that is gone: the wait ends with a toast.
        // The service still holds it (Audio43015 takes it from there) and it is the saved playlist
        // file (the expandable screens load it).
        Playlist old = new Playlist.PlaylistBuilder(screen.getName(), "Old").addTracks(new String[]{"gone.wav"},
                new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build();
        host.audio.setPlaylist(old);
        new Playlist.PlaylistLoader(old).save(host.app, screen.getSimpleName() + "_playlist.json");
        Activity second = host.open(screen).get();
        // Clears earlier toasts, so getTextOfLatestToast can only return one shown after this
        // point.
        ShadowToast.reset();
        context(second, 6, 0);
        // Waits only for the wait dialog (3) to close; no info dialog (2) is expected, because
        // gone.wav can't be read.
        Host.await(() -> shadowOf(second).getDialogById(3) == null);
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsSound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = host.open(screen).get();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Groups 1 to 3 on an asset, another asset and a remote file
        Object[][] cases = {
                {RingtoneManager.TYPE_RINGTONE, "tone_a.wav", Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {RingtoneManager.TYPE_NOTIFICATION, "tone_b.wav", Environment.DIRECTORY_NOTIFICATIONS,
                        MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {RingtoneManager.TYPE_ALARM, "track.mp3", Environment.DIRECTORY_ALARMS,
                        MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (int group = 1; group <= 3; group++) {
            Object[] expected = cases[group - 1];
            context(activity, group, group - 1);
            host.run();
            List<ShadowContentResolver.UpdateStatement> updates = resolver.getUpdateStatements();
            // Only the last update statement is checked, because statements from the earlier
            // groups stay in the list; each group's write must therefore be the latest.
            ShadowContentResolver.UpdateStatement last = updates.get(updates.size() - 1);
            ContentValues values = last.getContentValues();
            // The updated row's URI must be what RingtoneManager now reports as the default for
            // that type.
            assertEquals(last.getUri(), RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) expected[0]));
            assertEquals(expected[1], values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            // RELATIVE_PATH is the standard directory with a trailing slash, e.g. Ringtones/ for
            // group 1.
            assertEquals(expected[2] + "/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertTrue(values.getAsBoolean((String) expected[3]));
        }
        // One SetRingtoneService start for each of the three groups that succeeded.
        assertEquals(3, setRingtoneStarts());

        // A live stream is refused, and so is a ringtone on a device without phone service
        int stream = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
        // Group 3 (alarm sound) on the stream row must end in a toast, not an update.
        context(activity, 3, stream);
        host.run();
        assertEquals("Unable to set a live stream as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes the device report no phone service, which group 1 (ringtone) then
        // refuses.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        context(activity, 1, 0);
        host.run();
        assertEquals("Ringtones can't be set on a Wi-Fi only device.", ShadowToast.getTextOfLatestToast());
        // Still 3: neither refused case started the service.
        assertEquals(3, setRingtoneStarts());
    }

    /**
     * Counts the intents in host.started whose component is SetRingtoneService. Intents without a
     * component are skipped rather than dereferenced.
     */
    private int setRingtoneStarts() {
        int count = 0;
        for (android.content.Intent intent : host.started) {
            if ((intent.getComponent() != null)
                    && intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                count++;
            }
        }
        return count;
    }

    /** The row's context menu item of that group, as the menu hands it to the screen. */
    private static void context(Activity activity, int group, int row) {
        // The item id carries the row index and the group id carries the action, which is how
        // onContextItemSelected tells the row and the action apart.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.idle();
    }

    /** Asks for a row's info and waits until the wait dialog (3) gives way to the info dialog (2). */
    private static Dialog info(Activity activity, int row) {
        context(activity, 6, row);
        ShadowActivity shadow = shadowOf(activity);
        // getDialogById(2) is checked for null before isShowing, so the condition can't throw
        // while the info dialog is not yet created.
        Host.await(() -> (shadow.getDialogById(3) == null) && (shadow.getDialogById(2) != null)
                && shadow.getDialogById(2).isShowing());
        return shadow.getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A missing view fails as null, and a hidden one fails the VISIBLE check, so text() also
        // asserts that the field is shown.
        assertNotNull(view);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a dialog only when it creates it (a device
     * prepares it on every show), so the closed dialog is dropped for the next one to be prepared.
     */
    private static void close(Activity activity, Dialog dialog) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        activity.removeDialog(2);
    }
}
