/*
 * Runs each download request on the worker thread. handle sends DOWNLOADING at once, then fetch
 * streams the body while sending throttled PROGRESS broadcasts and checking for cancellation. The
 * returned DOWNLOADED or ERROR answer is the final one. A cancellation surfaces in fetch as an
 * InterruptedIOException, so handle builds an ERROR answer, which the base class discards because
 * CANCELLED was already sent.
 */
package com.dordevan.ahmad;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

// Downloads FROM_URI over HTTP into TO_PATH and answers AudioCacheService with DOWNLOADING,
// PROGRESS, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED
public class FileDownloader extends BroadcastingIntentService {
    private static final String EXTRA = "com.example.player.extra.";

    public FileDownloader() {
        super("FileDownloader", 0);
    }

    @Override
    Intent handle(Intent intent) {
        // Sent directly rather than returned, so it goes out even if the request is later
        // cancelled.
        send(answer("DOWNLOADING", intent));

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            // With OVERWRITE false a file already there is kept
            if(intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !file.exists())
                fetch(intent, file);
            return answer("DOWNLOADED", intent);
        }
        catch(IOException e) {
            // Some exceptions carry no message; a timeout without one would report
            // "SocketTimeoutException".
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return answer("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
    }

    // Writes into a ".part" file first, so a failed or cancelled download leaves no file behind
    private void fetch(Intent intent, File file) throws IOException {
        // A malformed FROM_URI throws MalformedURLException, an IOException, and is answered with
        // ERROR.
        URLConnection urlConnection = new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        if(!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP URI: " + urlConnection.getURL());
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        File partFile = new File(file.getPath() + ".part");
        try {
            connection.setConnectTimeout(15000);
            // Allows 15 s to connect and 30 s of silence between reads before a
            // SocketTimeoutException.
            connection.setReadTimeout(30000);
            String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int status = connection.getResponseCode();
            // Only 2xx succeeds; a 404, for example, gives "HTTP 404 Not Found".
            if(status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());

            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if(contentType != null && unacceptableMimeTypes != null) {
                // "audio/mpeg; charset=x" is compared as "audio/mpeg", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for(String unacceptable : unacceptableMimeTypes) {
                    if(unacceptable.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }

            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                for(int count; (count = in.read(buffer)) != -1; ) {
                    if(isCancelled(intent))
                        throw new InterruptedIOException("Cancelled");
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always reports; later
                    // chunks report at most every 500 ms.
                    if(now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        send(answer("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            // renameTo returns false instead of throwing, so a failed rename is turned into an
            // IOException here.
            if(!partFile.renameTo(file))
                throw new IOException("Unable to write " + file.getPath());
        }
        finally {
            // After a successful rename the .part file no longer exists, so this delete only
            // matters on failure.
            partFile.delete();
            connection.disconnect();
        }
    }
}
