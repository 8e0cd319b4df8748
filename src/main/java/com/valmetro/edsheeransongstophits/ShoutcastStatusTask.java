/*
 * fetch runs on the background thread. It resolves /7.html against the stream URL, downloads the
 * page, cuts out the text between the body tags and splits it into seven fields. errorCode is
 * moved forward as each step is passed, so when an exception reaches onFailed the code names the
 * step that failed. onFetched and onFailed run on the main thread and hand the outcome to the
 * listener.
 */
package com.valmetro.edsheeransongstophits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the status of the SHOUTcast server of a stream URL from the server's /7.html page, whose
 * body is the line "current,status,peak,max,unique,bitrate,songtitle". A failure reports the
 * stream URL and a code: the HTTP status of a refused request, ERROR_NO_BODY, ERROR_CONNECTION or
 * ERROR_BAD_FIELDS.
 */
public class ShoutcastStatusTask extends TrackInfoTask<String, ShoutcastStatus> {
    public interface Listener {
        void onStatusReceived(ShoutcastStatus status);

        void onError(String url, int errorCode);
    }

    /** The page has no body. */
    static final int ERROR_NO_BODY = -1;
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -2;
    /** The body is not seven comma-separated fields with numbers in the first six. */
    static final int ERROR_BAD_FIELDS = -3;

    private final Listener listener;
    private String url;
    /**
     * Starts at ERROR_CONNECTION, so a failure before any later step sets a code, such as an
     * unreachable host, is reported as a connection error.
     */
    private int errorCode = ERROR_CONNECTION;

    public ShoutcastStatusTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus fetch(String url) throws Exception {
        this.url = url;
        // Resolving an absolute path replaces the stream URL's path and query but keeps its
        // scheme, host and port.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
        try {
            // SHOUTcast v1 serves the status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // The HTTP status itself becomes the error code. It is positive, so it cannot
                // clash with the negative ERROR_ codes.
                errorCode = connection.getResponseCode();
                throw new IOException("HTTP " + errorCode + " for " + connection.getURL());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String html = out.toString("UTF-8");
            // The tags are searched for case-insensitively in the lowered copy, while the fields
            // are cut from the original html so the title keeps its case.
            String lower = html.toLowerCase(Locale.ROOT);
            int start = lower.indexOf("<body>");
            // The end tag is searched for from start. When start is -1 the search runs from 0, and
            // the start < 0 check catches that case anyway.
            int end = lower.indexOf("</body>", start);
            if (start < 0 || end < 0) {
                errorCode = ERROR_NO_BODY;
                throw new IOException("No body in " + connection.getURL());
            }
            // The song title is the rest of the line, commas included.
            String[] fields = html.substring(start + "<body>".length(), end).trim().split(",", 7);
            // Set before parsing, so a short line and a NumberFormatException from parseInt both
            // report ERROR_BAD_FIELDS.
            errorCode = ERROR_BAD_FIELDS;
            if (fields.length < 7) {
                throw new IOException("Not a status line: " + html);
            }
            return new ShoutcastStatus(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]),
                    Integer.parseInt(fields[5]), fields[6]);
        } finally {
            // Runs on every path, including each throw above.
            connection.disconnect();
        }
    }

    @Override
    protected void onFetched(ShoutcastStatus status) {
        listener.onStatusReceived(status);
    }

    @Override
    protected void onFailed(Exception e) {
        // url is the stream URL given to fetch, not the /7.html address.
        listener.onError(url, errorCode);
    }
}
