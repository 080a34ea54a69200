/*
 * Holds the tracks of an audio screen, the current track and the order next and previous go
 * through. Playlist keeps the track list and current index, and advance and previous walk a play
 * order array that getPlayOrder rebuilds lazily whenever the track count or shuffle mode no longer
 * matches it. PlaylistBuilder gathers tracks from resource arrays or from fetched M3U and PLS
 * lists, then build() copies them into a new Playlist. PlaylistLoader turns a Playlist into JSON
 * and back, recording its progress in a volatile state that another thread can set to cancelled.
 * Playlist itself does no locking.
 */
package fr.norvivan.sihrg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one audio screen, with the current track, the repeat and shuffle modes and the
 * order tracks are played in. PlaylistBuilder makes one from the resource arrays, PlaylistLoader
 * reads and writes it as a JSON file in the app's private files.
 */
public class Playlist {

    /**
     * The identity used by isSameAs and matches; the builder also derives the folder from it when
     * no storageKey is set.
     */
    public String id;
    public String title;
    public String description;
    public String author;
    public String language;
    public String imageUrl;
    public String version;
    /**
     * The assets folder of the asset tracks: an asset's path is folder + "/" + its url.
     */
    public String folder;
    /**
     * Both modes are saved and restored by PlaylistLoader; a missing mode reads back as these
     * defaults.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Copied from the service by the screens, so the rows can show the playing or paused track.
     * It is not saved with the playlist.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Set once by the constructor; no method here adds or removes tracks, which is why the play
     * order only needs a length check.
     */
    private final List<AudioItem> items;
    /**
     * Always -1 or a valid index: setCurrentIndex clamps, and advance and previous only take
     * values from the play order.
     */
    private int currentIndex = -1;
    /**
     * Track indexes in the order advance and previous go through them, built for orderMode.
     */
    private int[] playOrder;
    /**
     * The shuffle mode playOrder was built for; getPlayOrder compares it with shuffleMode to
     * notice a mode change.
     */
    private ShuffleMode orderMode;

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is the user asking for the next track; TRACK_ENDED is the player reaching the end of
     * one, where the repeat mode decides.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    /**
     * Where the tracks come from. AUTOMATIC: the screen's resource arrays.
     */
    public enum Source {
        AUTOMATIC
    }

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    //==============================================================================================
    // Tracks
    //==============================================================================================
    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * The first track that is this item or holds the same url, title and type; -1 when none.
     */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                AudioItem candidate = items.get(i);
                // Matches by reference first, else by isSameTrack plus equal title and type;
                // TextUtils.equals treats two nulls as equal.
                if ((candidate == item) || (candidate.isSameTrack(item)
                        && TextUtils.equals(candidate.title, item.title)
                        && TextUtils.equals(candidate.type, item.type))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The first track with this url; -1 when none.
     */
    public int indexOf(String url) {
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current (-1).
     */
    public void setCurrentIndex(int index) {
        // For example, with three tracks setCurrentIndex(5) and setCurrentIndex(-2) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isPlayingIndex(int index) {
        // Index -1 is never the playing one, even while currentIndex is -1.
        return isValidIndex(index) && (index == currentIndex);
    }

    //==============================================================================================
    // Identity
    //==============================================================================================
    /**
     * The same playlist is the same id, whichever instance or tracks hold it.
     */
    public boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id, so a playlist without an id is only
        // the same as itself through isSameInstance.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    public boolean isSameInstance(Playlist other) {
        return other == this;
    }

    /**
     * True for this playlist or a copy of it: the same id, the same current index and the same
     * track urls in the same order.
     */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Through isSameAs a playlist with a null id fails here unless it is this very instance.
        if (!isSameAs(playlist) || (currentIndex != playlist.currentIndex)
                || (items.size() != playlist.items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only urls are compared, so changed titles or descriptions still match.
            if (!TextUtils.equals(items.get(i).url, playlist.items.get(i).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when one of the track types is "playlist" with a file to expand it from.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Pairs are read up to the shorter array, so a type without a matching file entry is
        // ignored.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if (AudioItem.TYPE_PLAYLIST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    //==============================================================================================
    // Play order
    //==============================================================================================
    /**
     * Rebuilds the play order for the shuffle mode: the track order when SEQUENTIAL, a new random
     * order when SHUFFLE. The current track leads a shuffled order, so every other track plays
     * before it comes round again.
     */
    public void shuffle() {
        int count = items.size();
        // Starts from the identity order 0..count-1; with no tracks the order is empty.
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Random random = new Random();
            // A Fisher–Yates shuffle: each position i swaps with a random position from 0 to i, so
            // every order is equally likely.
            for (int i = count - 1; i > 0; i--) {
                int j = random.nextInt(i + 1);
                int swap = order[i];
                order[i] = order[j];
                order[j] = swap;
            }
            // No current track (-1) gives position -1 and the order stays as shuffled; position 0
            // already leads.
            int position = positionOf(currentIndex, order);
            if (position > 0) {
                // Swaps the current track to the front: order [2,0,3,1] with current 3 at position
                // 2 becomes [3,0,2,1].
                order[position] = order[0];
                order[0] = currentIndex;
            }
        }
        // Recording the mode with the order lets getPlayOrder skip rebuilding until the mode
        // changes.
        playOrder = order;
        orderMode = shuffleMode;
    }

    /**
     * Moves to the next track of the play order. MANUAL wraps from the last track to the first.
     * TRACK_ENDED keeps the track with ONE_TRACK, wraps with ALL_TRACKS, and with OFF leaves no
     * track current (-1) after the last one. Without a current track it starts at the first track
     * of the order.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        // With no tracks there is no order to walk, and order[0] below would fail.
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // Only a finished track repeats under ONE_TRACK; a MANUAL advance still moves on, and
        // without a current track the check falls through to start at the first track.
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = getPlayOrder();
        int position = positionOf(currentIndex, order);
        // A current index of -1 is not in the order, so playback starts from its head.
        if (position == -1) {
            currentIndex = order[0];
            return;
        }
        position++;
        // For order [3,0,2,1] and current track 1 at position 3, position becomes 4: a TRACK_ENDED
        // advance with OFF stops (-1); any other case wraps to track 3.
        if (position >= count) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF)) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = order[position];
    }

    /**
     * Moves to the previous track of the play order, wrapping from the first to the last. Without
     * a current track it starts at the first track of the order.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        int[] order = getPlayOrder();
        int position = positionOf(currentIndex, order);
        if (position == -1) {
            currentIndex = order[0];
            return;
        }
        // Steps back one, wrapping: with four tracks position 0 becomes 3 and position 2 becomes
        // 1. Repeat mode is not consulted.
        position = ((position == 0) ? count : position) - 1;
        currentIndex = order[position];
    }

    /**
     * The order is rebuilt when tracks or the shuffle mode changed since it was made, e.g. after
     * the screens set the saved mode on a loaded playlist.
     */
    private int[] getPlayOrder() {
        // For example, when shuffleMode is set to SHUFFLE on a playlist last ordered SEQUENTIAL,
        // the next advance builds a random order first.
        if ((playOrder == null) || (playOrder.length != items.size()) || (orderMode != shuffleMode)) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Linear search; -1 when the index is absent, which is how -1 as current index is detected.
     */
    private static int positionOf(int index, int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    //==============================================================================================
    // PlaylistBuilder
    //==============================================================================================
    /**
     * Collects tracks and makes the Playlist. A "playlist" track given to addTracks is fetched over
     * http and replaced by its entries; withResources keeps every track as it is. addTracks may
     * run on a worker thread while another thread calls cancel().
     */
    public static class PlaylistBuilder {

        public String id;
        public String title;
        public String description;
        public String author;
        public String language;
        public String imageUrl;
        public String version;
        /**
         * "<folder>/<name>": the part before '/' is the playlist's assets folder.
         */
        public String storageKey;
        public Source source = Source.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Used for both connecting and reading in fetch; a timeout is an IOException that marks
         * the build failed.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Takes the leading integer after "#EXTINF:", which may be negative: "-1,Radio" gives
         * "-1".
         */
        private static final Pattern EXTINF_LENGTH = Pattern.compile("^\\s*(-?\\d+)");
        /**
         * Keys such as "File1" or "title12", in any case; group 1 is the kind and group 2 the
         * entry number.
         */
        private static final Pattern PLS_KEY = Pattern.compile("^(File|Title|Length)(\\d+)$",
                Pattern.CASE_INSENSITIVE);

        /**
         * Accumulates over every withResources and addTracks call in call order; build() copies
         * it.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * The flags are volatile so that a cancel() on one thread is seen by addTracks, fetch and
         * the parsers running on another.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * A playlist track could not be fetched or read; build() then gives no playlist.
         */
        private volatile boolean failed;

        /**
         * The title is the screen's when the context is an Activity. The folder comes from
         * storageKey, set afterwards.
         */
        public PlaylistBuilder(Context context) {
            // Any other context leaves title null until the caller sets it.
            if (context instanceof Activity) {
                CharSequence activityTitle = ((Activity) context).getTitle();
                title = (activityTitle != null) ? activityTitle.toString() : null;
            }
        }

        /**
         * The folder is the part of the id after its last '.', the screen's class name.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            started = true;
            // The files array sets the track count; shorter titles, descriptions or types arrays
            // give null for the missing entries through at().
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        /**
         * Adds the tracks, each "playlist" one replaced by the entries of the M3U or PLS list at
         * its url. Cancelling stops between entries.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            started = true;
            running = true;
            try {
                // Stops at the first cancel or failure; tracks added before stay in the list, but
                // build() then returns null.
                for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                    String type = at(types, i);
                    if (AudioItem.TYPE_PLAYLIST.equals(type)) {
                        try {
                            // The list's entries are inserted at this point, so they keep the
                            // position of the playlist track among the others.
                            expand(files[i], at(titles, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                // Cleared in finally so isRunning turns false even when an unchecked exception
                // escapes the loop.
                running = false;
            }
            return this;
        }

        /**
         * Null when cancelled or when a playlist track could not be fetched.
         */
        public Playlist build() {
            // Reset before the checks, so isStarted is false after any build() call, including one
            // that returns null.
            started = false;
            if (cancelled || failed) {
                return null;
            }
            // A copy, so tracks added to the builder afterwards do not reach the built playlist.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.language = language;
            playlist.imageUrl = imageUrl;
            playlist.version = version;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (storageKey != null) {
                // "music/main" gives the folder "music"; a key without '/' is used whole.
                int slash = storageKey.indexOf('/');
                playlist.folder = (slash >= 0) ? storageKey.substring(0, slash) : storageKey;
            } else if (id != null) {
                // An id like "a.b.RadioScreen" gives "RadioScreen"; an id without '.' gives
                // lastIndexOf -1 and so the whole id.
                playlist.folder = id.substring(id.lastIndexOf('.') + 1);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Tracks were given and build() has not been called yet.
         */
        public boolean isStarted() {
            return started;
        }

        /**
         * addTracks is working through its tracks.
         */
        public boolean isRunning() {
            return running;
        }

        private static String at(String[] values, int index) {
            // A null array or an index past its end gives null instead of throwing.
            return ((values != null) && (index < values.length)) ? values[index] : null;
        }

        private void expand(String playlistUrl, String playlistTitle) throws IOException {
            // After a cancel, fetch may return only part of the body; returning here keeps that
            // fragment from being parsed.
            String content = fetch(playlistUrl);
            if (cancelled) {
                return;
            }
            // Splits on Windows, old Mac and Unix line endings alike.
            String[] lines = content.split("\r\n|\r|\n");
            String first = "";
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    first = line.trim();
                    break;
                }
            }
            if (first.equalsIgnoreCase("[playlist]")
                    || playlistUrl.toLowerCase().split("[?#]")[0].endsWith(".pls")) {
                addPlsEntries(playlistUrl, playlistTitle, lines);
            } else {
                addM3uEntries(playlistUrl, playlistTitle, lines);
            }
        }

        /**
         * "#EXTINF:<seconds>,<title>" gives the next entry's length and title. An entry without
         * one has no length.
         */
        private void addM3uEntries(String playlistUrl, String playlistTitle, String[] lines)
                throws IOException {
            // An #EXTINF line sets these for the next url line only; they are reset after each
            // entry.
            int length = -1;
            String entryTitle = null;
            for (int i = 0; (i < lines.length) && !cancelled; i++) {
                String line = lines[i].trim();
                if (line.length() == 0) {
                    continue;
                }
                // Case-insensitive match of the 8-character "#EXTINF:" prefix.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                    String info = line.substring(8);
                    Matcher matcher = EXTINF_LENGTH.matcher(info);
                    // "#EXTINF:215,Artist - Song" gives length 215 and that title;
                    // "#EXTINF:-1,Radio One" gives -1, so the entry becomes a stream; no leading
                    // number also gives -1.
                    length = matcher.find() ? parseLength(matcher.group(1)) : -1;
                    int comma = info.indexOf(',');
                    // No comma leaves the title null, and addEntry then takes one from the url.
                    entryTitle = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    addEntry(playlistUrl, line, entryTitle, length, playlistTitle);
                    length = -1;
                    entryTitle = null;
                }
            }
        }

        /**
         * "FileN=", "TitleN=" and "LengthN=" lines, added in the order of N.
         */
        private void addPlsEntries(String playlistUrl, String playlistTitle, String[] lines)
                throws IOException {
            // A TreeMap keyed by the number, so File2 comes before File10, which string order
            // would not give.
            Map<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Skips lines without '=' and lines starting with it, such as "[playlist]" or
                // "=x".
                if (equals <= 0) {
                    continue;
                }
                Matcher matcher = PLS_KEY.matcher(line.substring(0, equals).trim());
                if (!matcher.matches()) {
                    continue;
                }
                Integer number;
                try {
                    // group(2) is all digits, so only a number too large for an int throws here.
                    number = Integer.valueOf(matcher.group(2));
                } catch (NumberFormatException e) {
                    continue;
                }
                // Lines of one number are gathered into one entry whatever their order in the
                // file; a repeated key keeps its last value.
                String[] entry = entries.get(number);
                if (entry == null) {
                    entry = new String[3];
                    entries.put(number, entry);
                }
                String key = matcher.group(1).toLowerCase();
                // Slots: 0 file, 1 title, 2 length; the pattern admits only these three kinds.
                int slot = key.equals("file") ? 0 : (key.equals("title") ? 1 : 2);
                entry[slot] = line.substring(equals + 1).trim();
            }
            for (String[] entry : entries.values()) {
                if (cancelled) {
                    return;
                }
                // An entry with a title or length but no file is dropped.
                if (!TextUtils.isEmpty(entry[0])) {
                    // A missing or non-numeric length gives -1, and so the entry is added as a
                    // stream; "Length1=-1" does the same.
                    int length = (entry[2] != null) ? parseLength(entry[2]) : -1;
                    addEntry(playlistUrl, entry[0], entry[1], length, playlistTitle);
                }
            }
        }

        /**
         * An entry with no length (-1) is a live stream, any other a remote file. Relative urls are
         * taken from the playlist's url. The description names the playlist the entry came from.
         */
        private void addEntry(String playlistUrl, String entryUrl, String entryTitle, int length,
                String playlistTitle) throws IOException {
            String url = new URL(new URL(playlistUrl), entryUrl).toString();
            if (TextUtils.isEmpty(entryTitle)) {
                entryTitle = Uri.parse(url).getLastPathSegment();
                if (TextUtils.isEmpty(entryTitle)) {
                    entryTitle = url;
                }
            }
            tracks.add(new AudioItem(url, entryTitle, playlistTitle,
                    (length < 0) ? AudioItem.TYPE_STREAM : AudioItem.TYPE_FILE));
        }

        private static int parseLength(String value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /**
         * The body of an http answer 200, read as UTF-8. Anything else is an IOException.
         */
        private String fetch(String address) throws IOException {
            URLConnection connection = new URL(address).openConnection();
            // Non-http URLs, such as file: ones, are rejected before any read.
            if (!(connection instanceof HttpURLConnection)) {
                throw new IOException("Not an http playlist: " + address);
            }
            HttpURLConnection http = (HttpURLConnection) connection;
            try {
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode sends the request and waits for the status line.
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = http.getInputStream();
                try {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    // A cancel stops reading between chunks and returns what arrived so far;
                    // expand then discards it.
                    while (!cancelled && ((count = in.read(buffer)) != -1)) {
                        body.write(buffer, 0, count);
                    }
                    return body.toString("UTF-8");
                } finally {
                    in.close();
                }
            } finally {
                // Runs on every exit, including the non-200 throw and a failed read.
                http.disconnect();
            }
        }
    }

    //==============================================================================================
    // PlaylistLoader
    //==============================================================================================
    /**
     * Reads and writes a playlist as JSON in the app's private files. open() reads the file and
     * its save time (timestamp), read() then hands the playlist over; save() writes the playlist
     * given to the constructor. Another thread may set state to CANCELLED, which open() checks
     * while reading.
     */
    public static class PlaylistLoader {

        /**
         * STARTED: opened, the playlist waits for read(). RUNNING: reading or writing the file.
         */
        public enum LoaderState {
            IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a cancel written by another thread is seen by open() between chunks.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was saved, in System.currentTimeMillis() time; 0 when it does not say.
         */
        public long timestamp;

        /**
         * The playlist given to the constructor for save(), or the one open() read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't be
         * read or is not a playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // A cancelled loader returns at once without reading or throwing; the caller tells
            // this case apart through isCancelled.
            if (isCancelled()) {
                return;
            }
            // Through setState, so a cancel that arrived meanwhile is not overwritten.
            setState(LoaderState.RUNNING);
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Checked once per chunk; returning leaves no exception, the finally still
                        // closes the file, and the state stays CANCELLED.
                        if (isCancelled()) {
                            return;
                        }
                        content.write(buffer, 0, count);
                    }
                    text = content.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // FileNotFoundException included: the caller tells a missing file apart.
                setState(LoaderState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist loaded = fromJson(json);
                // Fields are set only after fromJson succeeds, so a bad file leaves the previous
                // playlist and timestamp as they were.
                timestamp = json.optLong("timestamp", 0L);
                playlist = loaded;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            }
            // Stays CANCELLED if a cancel arrived during parsing.
            setState(LoaderState.STARTED);
        }

        /**
         * The playlist that open() read; null when it read none.
         */
        public Playlist read(Context context) {
            // The first read after open() moves STARTED to DONE; later reads, or a loader built
            // with a playlist, return the same playlist without changing state.
            if ((playlist != null) && (state == LoaderState.STARTED)) {
                setState(LoaderState.DONE);
            }
            return playlist;
        }

        /**
         * Writes the playlist with the time of saving, which becomes timestamp. A cancel does not
         * stop a save.
         */
        public void save(Context context, String filename) throws IOException {
            // Nothing to write, so the file is left untouched.
            if (playlist == null) {
                setState(LoaderState.FAILED);
                throw new IOException("No playlist to save in " + filename);
            }
            setState(LoaderState.RUNNING);
            // The same time is written into the file and, only after the write succeeds, into
            // timestamp.
            long savedAt = System.currentTimeMillis();
            byte[] content;
            try {
                content = toJson(playlist, savedAt).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Playlist can't be written to " + filename, e);
            }
            try {
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(content);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            timestamp = savedAt;
            // After a cancel the file is still written, but the state stays CANCELLED rather than
            // DONE.
            setState(LoaderState.DONE);
        }

        public boolean isStarted() {
            return state == LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A cancel set by another thread is kept.
         */
        private void setState(LoaderState newState) {
            // Once CANCELLED no later call changes the state, so a cancelled loader stays
            // cancelled for good.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("language", playlist.language);
            json.put("imageUrl", playlist.imageUrl);
            json.put("version", playlist.version);
            json.put("folder", playlist.folder);
            // JSONObject.put with a null value stores no key, so a null mode or string is left out
            // and read back as the default or null.
            json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
            json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
            // Only the current index is saved; the play order is rebuilt lazily after loading.
            json.put("currentIndex", playlist.currentIndex);
            json.put("timestamp", savedAt);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        /**
         * A missing "tracks" array or an unknown mode name throws.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            // getJSONArray throws JSONException when "tracks" is missing or not an array; open()
            // turns this into an IOException.
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                        string(track, "description"), string(track, "type"));
                item.artist = string(track, "artist");
                item.album = string(track, "album");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.title = string(json, "title");
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.language = string(json, "language");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.version = string(json, "version");
            playlist.folder = string(json, "folder");
            // A missing mode reads as the default; an unknown name makes valueOf throw
            // IllegalArgumentException.
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // An index out of range for the loaded tracks becomes -1 through setCurrentIndex.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static String string(JSONObject json, String key) {
            // A missing key or JSON null gives null rather than optString's empty string; other
            // values are turned into text, e.g. the number 1999 becomes "1999".
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
