/*
 * Streams an HTTP response body to disk in one blocking call. It rejects listed content types
 * before anything is written, copies the body in 8 KB chunks into a temporary sibling file, and
 * reports running byte counts to an optional callback that can stop the copy. Only a complete
 * download is renamed to the target. Nested finally blocks close the output, the input and the
 * connection on every path.
 */
package fr.norvivan.sihrg;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting progress to a callback that can stop it.
 */
public class FileFetcher {

    /**
     * AudioCacheMap.getTempPath names the same file.
     */
    private static final String TEMP_SUFFIX = ".tmp";
    private static final int BUFFER_SIZE = 8192;

    public interface ProgressCallback {
        /**
         * The size the server announced, or 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Read after setTotalBytes: the number of bytes between two onProgress calls.
         */
        int getNotifyThreshold();

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long bytes);
    }

    /**
     * Downloads sourceUrl into result. The body is written to result's path + ".tmp" and renamed
     * to result only when complete, so a stopped or failed download never leaves a partial file
     * under the final name. The callback hears the bytes read each time its threshold is passed,
     * and once more at the end; a stopped download returns normally, without the file.
     *
     * @param acceptHeader Sent as the Accept header when not null.
     * @param unacceptableMimeTypes Content types (without parameters) that are refused with an
     *                              IOException, e.g. "text/html" for an error page.
     */
    public static void fetch(String sourceUrl, File result, String acceptHeader,
                             Collection<String> unacceptableMimeTypes,
                             ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(sourceUrl).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Throws for an error status (FileNotFoundException for 404).
            InputStream in = new BufferedInputStream(connection.getInputStream());
            try {
                String contentType = connection.getContentType();
                // This check runs before the temporary file is opened, so a refused type leaves no
                // file behind.
                if (contentType != null && unacceptableMimeTypes != null) {
                    // "text/html; charset=utf-8" gives "text/html".
                    String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                    for (String unacceptable : unacceptableMimeTypes) {
                        // equalsIgnoreCase lets the listed types match in any letter case.
                        if (mimeType.equalsIgnoreCase(unacceptable)) {
                            throw new IOException("Unacceptable content type " + mimeType + " from " + sourceUrl);
                        }
                    }
                }
                // getContentLength gives -1 when the length is unknown or too large for an int;
                // the clamp turns that into the 0 the callback reads as no announced size.
                long totalBytes = Math.max(connection.getContentLength(), 0);
                // A threshold of 0 or less makes every chunk trigger onProgress. Without a
                // callback the threshold is never read.
                int threshold = 0;
                if (callback != null) {
                    callback.setTotalBytes(totalBytes);
                    threshold = callback.getNotifyThreshold();
                }
                File temp = new File(result.getPath() + TEMP_SUFFIX);
                boolean complete = false;
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    long bytes = 0;
                    long reported = 0;
                    boolean stopped = false;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // Example: with a threshold of 100000, if every read fills the buffer, the
                        // first report comes after 13 reads, at 106496 bytes. The next gap is then
                        // measured from that count.
                        if (callback != null && bytes - reported >= threshold) {
                            reported = bytes;
                            stopped = callback.onProgress(bytes);
                        }
                    }
                    // Sends the final count only when the loop's last report missed it. An empty
                    // body gets no report at all.
                    if (!stopped && callback != null && bytes != reported) {
                        stopped = callback.onProgress(bytes);
                    }
                    // A stop asked for during the final report counts too: the temporary file is
                    // deleted and the method returns with no result file.
                    complete = !stopped;
                } finally {
                    out.close();
                    // This also runs when a read or write throws, because complete is still false
                    // at that point.
                    if (!complete) {
                        temp.delete();
                    }
                }
                // If the rename fails, the finished temporary file is deleted and the failure is
                // raised as an IOException.
                if (complete && !temp.renameTo(result)) {
                    temp.delete();
                    throw new IOException("Unable to write " + result.getPath());
                }
            } finally {
                in.close();
            }
        } finally {
            // The connection is disconnected even when getInputStream throws for an error status.
            connection.disconnect();
        }
    }
}
