/*
 * Unit tests of Playlist on their own: moving the cursor under the repeat and shuffle modes, the
 * JSON file round trip through PlaylistLoader and its two failure kinds, and the expansion of
 * playlist-typed entries served by the local server. Most tests build their playlists with
 * tracks(count).
 */
package fr.norvivan.sihrg;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import static fr.norvivan.sihrg.Playlist.AdvanceReason.MANUAL;
import static fr.norvivan.sihrg.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The Playlist rules: play order, the JSON file, M3U and PLS expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void resetServer() throws Exception {
        LocalServer.start().reset();
    }

    /**
     * Builds count tracks t0.wav, t1.wav, and so on, using the file names as titles too, with no
     * descriptions or types.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) files[i] = "t" + i + ".wav";
        return new Playlist.PlaylistBuilder("id", "T").addTracks(files, files, null, null).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = tracks(3);
        // A new playlist has no current track, so a manual advance lands on 0; previous from 0
        // wraps to the last index, 2, and a manual advance from 2 wraps back to 0.
        playlist.advance(MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With the default repeat mode, a track ending on the last index leaves no current track
        // (-1), unlike the manual advance above.
        playlist.advance(TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when the track ends, but a manual advance still moves on to 1.
        playlist.advance(TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceAfterTheCurrentOne() {
        Playlist playlist = tracks(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // Eight tracks with index 5 current: seven ended tracks give seven distinct indices, none
        // of them 5, so every other track plays exactly once.
        for (int i = 0; i < 7; i++) {
            playlist.advance(TRACK_ENDED);
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertFalse(played.contains(5));
        // The eighth end finds nothing left and leaves no current track.
        playlist.advance(TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());

        // Back to the track order as soon as the mode says so
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.advance(MANUAL);
        assertEquals(4, playlist.getCurrentIndex());
    }

    @Test
    public void loaderWritesAndReadsThePlaylistFile() throws Exception {
        // The second entry is a stream with no description, so the file has to keep a null
        // description and the stream type.
        Playlist playlist = new Playlist.PlaylistBuilder("fr.norvivan.sihrg.Audio43016", "Audio 2")
                .addTracks(new String[]{"tone_a.wav", "http://127.0.0.1:8743/stream"}, new String[]{"A", "Live"},
                        new String[]{"first", null}, new String[]{"asset", "stream"}).build();
        playlist.author = "author";
        playlist.version = "3";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.getItem(0).album = "album";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.save(app, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        // open alone reads the header: the loader is started and already has the saved timestamp
        // before read() builds the tracks.
        assertTrue(loader.isStarted());
        assertEquals(writer.timestamp, loader.timestamp);
        Playlist read = loader.read(app);
        assertTrue(read.matches(playlist));
        assertEquals("Audio 2", read.title);
        // Only the id and title were given to the builder, yet folder comes back as "Audio43016",
        // the id's last part.
        assertEquals("Audio43016", read.folder);
        assertEquals("author", read.author);
        assertEquals("3", read.version);
        assertNull(read.language);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals("first", read.getItem(0).description);
        assertEquals("album", read.getItem(0).album);
        assertTrue(read.getItem(1).stream.isLive());

        // A broken file is an IOException, a missing one a FileNotFoundException
        File file = new File(app.getFilesDir(), "p.json");
        // A truncated array and an unknown repeat mode must both fail with an IOException that is
        // not a FileNotFoundException; that catch comes first because it is the subclass.
        for (String broken : new String[]{"{\"tracks\": [", "{\"tracks\": [], \"repeatMode\": \"NEVER\"}"}) {
            Files.write(file.toPath(), broken.getBytes("UTF-8"));
            loader = new Playlist.PlaylistLoader();
            try {
                loader.open(app, "p.json");
                fail(broken);
            } catch (FileNotFoundException e) {
                fail(broken);
            } catch (IOException e) {
                assertTrue(loader.hasFailed());
            }
        }
        try {
            // A file that does not exist is reported as FileNotFoundException.
            new Playlist.PlaylistLoader().open(app, "none.json");
            fail();
        } catch (FileNotFoundException e) {
            // expected
        }
    }

    @Test
    public void playlistEntriesExpandFromM3uAndPls() throws Exception {
        LocalServer server = LocalServer.start();
        // The entries are listed as File2 before File1, yet the expected order follows their
        // numbers; Length -1 gives a stream, 90 a file, and "live" resolves against /lists/.
        server.put("/lists/radio.pls", "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile2=/audio/two.mp3\n"
                + "Title2=Second\nLength2=90\nFile1=live\nTitle1=First\nLength1=-1\nVersion=2\n");
        // "../audio/track.mp3" has no EXTINF line, so its title is the file name; the EXTINF line
        // with -1 titles the URL after it "On air".
        server.put("/lists/plain.m3u", "audio/x-mpegurl", "../audio/track.mp3\n#EXTINF:-1,On air\n"
                + "http://127.0.0.1:8743/stream\n");
        Playlist playlist = new Playlist.PlaylistBuilder("id", "T").addTracks(
                new String[]{LocalServer.BASE + "/lists/radio.pls", "tone_a.wav", LocalServer.BASE + "/lists/plain.m3u"},
                new String[]{"Radio", "A", "Plain"}, null, new String[]{"playlist", "asset", "playlist"}).build();
        String[][] expected = {
                {"First", LocalServer.BASE + "/lists/live", "stream", "Radio"},
                {"Second", LocalServer.BASE + "/audio/two.mp3", "file", "Radio"},
                {"A", "tone_a.wav", "asset", null},
                {"track.mp3", LocalServer.BASE + "/audio/track.mp3", "stream", "Plain"},
                {"On air", LocalServer.BASE + "/stream", "stream", "Plain"}};
        // build() alone has already replaced the two playlist entries with their five tracks; each
        // expanded track takes its entry's title as description, while the asset keeps a null
        // description.
        assertEquals(expected.length, playlist.size());
        for (int i = 0; i < expected.length; i++) {
            AudioItem item = playlist.getItem(i);
            // String.join and the concatenation both write a null description as "null", so the
            // asset row compares equal.
            assertEquals(String.join("|", expected[i]),
                    item.title + "|" + item.url + "|" + item.type + "|" + item.description);
        }

        // Only the Audio43016 arrays contain an entry that can be expanded.
        assertTrue(Playlist.isExpandable(app, R.array.Audio43016_track_types, R.array.Audio43016_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio43015_track_types, R.array.Audio43015_track_files));
    }
}
