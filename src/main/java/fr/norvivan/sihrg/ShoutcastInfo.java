/*
 * Holds the counts and song title read from a Shoutcast status page, with one shared empty
 * instance for when nothing is known.
 */
package fr.norvivan.sihrg;

/**
 * A Shoutcast server's status as its /7.html page gives it: listener counts, whether a source is
 * on air, the bitrate in kbit/s and the song title. empty() is the one "no info" value, and the
 * screens compare against it by identity.
 */
public class ShoutcastInfo {

    /**
     * All counts zero and an empty title, returned by every empty() call.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /**
     * 1 while a source is connected to the server, 0 otherwise.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    /**
     * The arguments come in the order of the page's fields.
     */
    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        // For example fields 5,1,12,100,4,128,Song give currentListeners 5, online 1,
        // peakListeners 12, maxListeners 100, uniqueListeners 4 and bitrate 128.
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; an empty string when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
