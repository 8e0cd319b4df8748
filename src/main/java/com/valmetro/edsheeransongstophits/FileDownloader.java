/*
 * Receives start intents carrying a source URI and a target path, and the service's worker thread
 * handles them one after another: it checks for an existing file, opens the HTTP connection,
 * rejects bad status codes and listed MIME types, streams the body to the file and announces each
 * stage with a broadcast limited to this package. Cancellation crosses threads through two
 * volatile fields: onStartCommand on the main thread compares a CANCEL intent's URI with
 * currentUri and raises cancelled, which the copy loop checks between reads. A handled download
 * ends with a DOWNLOADED, CANCELLED or ERROR broadcast.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URI to one file per start intent, one at a time, and broadcasts how it went.
 */
public class FileDownloader extends IntentService {
    /**
     * These extra keys are shared by the start intents and the broadcasts, so a receiver reads
     * FROM_URI and TO_PATH under the same names the caller used.
     */
    private static final String EXTRA_FROM_URI = "com.valmetro.edsheeransongstophits.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.valmetro.edsheeransongstophits.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.valmetro.edsheeransongstophits.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.valmetro.edsheeransongstophits.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.valmetro.edsheeransongstophits.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.valmetro.edsheeransongstophits.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.valmetro.edsheeransongstophits.extra.ERROR_MESSAGE";
    private static final String ACTION_CANCEL = "com.valmetro.edsheeransongstophits.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.valmetro.edsheeransongstophits.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.valmetro.edsheeransongstophits.FileDownloader.broadcast.ERROR";

    /**
     * The download in progress, if any. CANCEL on the main thread sets cancelled, and the worker
     * stops at the next turn of its read loop.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be mid-download, which is why
        // cancelling only sets a flag; a CANCEL for a URI still waiting in the queue matches
        // nothing and is dropped.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(currentUri))
                cancelled = true;
        }
        // The CANCEL intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File toFile = new File(toPath);
        // A file already there is a finished download unless the caller asks to overwrite it.
        if (toFile.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            return;
        }
        // Cleared before currentUri is set, so a cancel raised for an earlier download cannot stop
        // this one.
        cancelled = false;
        currentUri = fromUri;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code but 200 becomes an ERROR broadcast with this message, and the target file
            // is deleted.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + fromUri);
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type is compared, lower-cased: a Content-Type of "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg", so the list must hold lower-case types
            // without parameters.
            if (mimeType != null && unacceptable != null
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable type " + mimeType + " " + fromUri);

            // DOWNLOADING goes out only after the response passed both checks, just before the
            // body is read.
            Intent downloading = new Intent(BROADCAST_DOWNLOADING);
            downloading.putExtra(EXTRA_FROM_URI, fromUri);
            downloading.putExtra(EXTRA_TO_PATH, toPath);
            broadcast(downloading);

            InputStream in = connection.getInputStream();
            // Opening the stream truncates any file already there, which is how overwrite takes
            // effect.
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The flag is checked before each read, so a cancel takes effect within one
                // 8192-byte block or one blocked read.
                while (!cancelled && (n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                out.close();
                in.close();
            }
            // Thrown so a cancelled copy shares the error path, which deletes the partial file.
            if (cancelled)
                throw new IOException("cancelled");
            broadcastDownloaded(fromUri, toPath, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        } catch (IOException e) {
            // No partial file is left behind.
            toFile.delete();
            // The same flag picks the broadcast: CANCELLED carries only the URI, ERROR also the
            // exception message.
            Intent failed = new Intent(cancelled ? BROADCAST_CANCELLED : BROADCAST_ERROR);
            failed.putExtra(EXTRA_FROM_URI, fromUri);
            if (!cancelled)
                failed.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            broadcast(failed);
        } finally {
            if (connection != null)
                connection.disconnect();
            // Cleared so a CANCEL arriving between downloads matches nothing.
            currentUri = null;
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent downloaded = new Intent(BROADCAST_DOWNLOADED);
        downloaded.putExtra(EXTRA_FROM_URI, fromUri);
        downloaded.putExtra(EXTRA_TO_PATH, toPath);
        downloaded.putExtra(EXTRA_AUTOPLAY, autoPlay);
        broadcast(downloaded);
    }

    private void broadcast(Intent intent) {
        // setPackage limits delivery to receivers in this app's package, and with DEFAULT added a
        // receiver's filter must list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
