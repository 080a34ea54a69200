/*
 * Fetches a Shoutcast status page on the worker thread and turns it into a ShoutcastInfo.
 * doInBackground derives the page URL from the stream URL, requests it, and leaves its outcome in
 * fields: either info, or the page text in content and a negative status. onPostExecute then reads
 * those fields on the main thread and calls exactly one callback method. The fields are written by
 * doInBackground and read afterwards, so one instance serves one execution.
 */
package fr.norvivan.sihrg;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status from the /7.html page on the stream's host and port.
 * The page's body is one comma-separated line: current listeners, stream status (1 while a source
 * is on air), peak listeners, max listeners, unique listeners, bitrate and the song title, for
 * example "12,1,40,100,9,128,Artist - Song". The title is last, so commas in it are kept.
 *
 * A failure goes to Callback.onLoadError with a negative status:
 * -1 the server answered 200 but the body is not a status line; content is the page.
 * -2 the URL is malformed or the connection failed; content is null.
 * -3 the server answered with another HTTP status; content is its error page, or null.
 */
public class InfoLoaderTask extends InfoTask<String> {

    public interface Callback {
        void onInfoLoaded(ShoutcastInfo info);

        void onLoadError(String content, int status);
    }

    private final Callback callback;
    /**
     * Non-null only after a successful parse; onPostExecute picks the callback by this field
     * alone.
     */
    private ShoutcastInfo info;
    private String content;
    /**
     * Every path that leaves info null also sets this to -1, -2 or -3, so onLoadError never gets
     * the initial 0.
     */
    private int status;

    public InfoLoaderTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read.
            URL streamUrl = new URL(urls[0]);
            URL pageUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) pageUrl.openConnection();
            // A timeout surfaces as an IOException and so ends with status -2.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A Shoutcast server sends the status page only to a browser; any other client gets
            // the audio stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request, so a connection failure is thrown here and also
            // ends as -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = -3;
                // getErrorStream can be null when the server sent no body; readText then returns
                // null.
                content = readText(connection.getErrorStream());
                return null;
            }
            content = readText(connection.getInputStream());
            info = parse(content);
            if (info == null) {
                status = -1;
            }
        } catch (IOException e) {
            // The failure is only logged; the caller learns of it through status -2.
            e.printStackTrace();
            status = -2;
            content = null;
        } finally {
            // Null when the URL constructors threw before a connection was opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (info != null) {
            callback.onInfoLoaded(info);
        } else {
            callback.onLoadError(content, status);
        }
    }

    /**
     * Null when the text between the body tags (the whole page if it has none) is not seven
     * fields whose first six are numbers.
     */
    private static ShoutcastInfo parse(String page) {
        if (page == null) {
            return null;
        }
        String body = page;
        // The lowercase copy lets "<BODY>" and "<body>" both be found; slices are still cut from
        // the original page so the title keeps its case.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // Without a closing tag the body runs to the end of the page, e.g.
            // "<html><body>12,1,40,100,9,128,Song" yields "12,1,40,100,9,128,Song".
            body = page.substring(start + "<body>".length(), (end >= 0) ? end : page.length());
        }
        // The limit of 7 leaves later commas in the last field: "12,1,40,100,9,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live"; six or fewer fields gives null.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // The title is HTML-escaped on the page ("&amp;" for "&").
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()),
                    Html.fromHtml(fields[6]).toString().trim());
        } catch (NumberFormatException e) {
            // Reached when one of the first six fields is empty or not an integer, e.g.
            // "12,1,x,100,9,128,Song".
            return null;
        }
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8; the stream is closed even when a read
     * fails.
     */
    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
