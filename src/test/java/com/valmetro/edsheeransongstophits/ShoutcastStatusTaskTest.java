/*
 * Tests ShoutcastStatusTask against a local HTTP server. The /7.html answer of that server is set
 * per case through the fields code and page, and any other path gets 404 with no body. fetch runs
 * the task, blocks on get() and then idles the main looper, so callbacks delivered there run
 * before the result is read. Each outcome becomes one string: a status gives its seven fields
 * separated by spaces, and a failure gives its error code, prefixed by the failed URL only when it
 * differs from the requested one.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

/** The /7.html status that dialog 2 shows for a live stream, and the code of each failure. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastStatusTaskTest {
    private HttpServer server;
    private String stream;
    /**
     * Both fields are volatile because the server's handler thread reads them while the test
     * thread changes them between fetches.
     */
    private volatile int code = 200;
    private volatile String page;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // page is read on every request, even for a 404 path, so each test sets it before its
            // first fetch.
            byte[] body = page.getBytes("UTF-8");
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            // A length of -1 tells HttpServer to send no body.
            exchange.sendResponseHeaders(status ? code : 404, status ? body.length : -1);
            if (status) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The task gets /stream but the server answers only /7.html, so a status can arrive only
        // if the task asks for /7.html at the server root.
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String fetch(String url) throws Exception {
        StringBuilder out = new StringBuilder();
        new ShoutcastStatusTask(new ShoutcastStatusTask.Listener() {
            @Override
            public void onStatusReceived(ShoutcastStatus s) {
                out.append(s.currentListeners).append(' ').append(s.serverStatus).append(' ').append(s.peakListeners)
                        .append(' ').append(s.maxListeners).append(' ').append(s.uniqueListeners).append(' ')
                        .append(s.bitrate).append(' ').append(s.getSongTitle());
            }

            @Override
            public void onError(String failed, int errorCode) {
                // When the failed URL is the requested one it is dropped, so a correct report
                // reads as the bare code, for example "503".
                out.append(failed.equals(url) ? "" : failed).append(errorCode);
            }
        }).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        return out.toString();
    }

    @Test
    public void readsTheStatusLineFromTheServerRoot() throws Exception {
        // The title keeps its comma ("Song, live"), so only the first six commas may split fields.
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3,1,5,32,2,128,Song, live</body></html>";
        assertEquals("3 1 5 32 2 128 Song, live", fetch(stream));
    }

    @Test
    public void failuresReportTheStreamUrlAndTheirCode() throws Exception {
        page = "<html><body>1,1,2,32,1,128,Song</body></html>";
        // A non-200 status comes back as its HTTP code, whatever the page says.
        code = 503;
        assertEquals("503", fetch(stream));
        code = 200;
        page = "<html>Not a SHOUTcast server</html>";
        // A page with no body element gives -1; a non-numeric field (x) or only three fields gives
        // -3.
        assertEquals("-1", fetch(stream));
        page = "<html><body>1,1,2,32,x,128,Song</body></html>";
        assertEquals("-3", fetch(stream));
        page = "<html><body>1,1,2</body></html>";
        assertEquals("-3", fetch(stream));
        int closed;
        // The socket is bound and closed at once, so the port is free and a connection to it is
        // refused, which must report -2.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = socket.getLocalPort();
        }
        assertEquals("-2", fetch("http://127.0.0.1:" + closed + "/stream"));
    }
}
