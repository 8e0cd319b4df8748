package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio stream server that the Audio200958 screen plays from. On 127.0.0.1
 * it serves the files of its folder, an endless live stream at /stream (the first .wav of the folder,
 * looped to every listener) and the server's /7.html status line
 * "current,status,peak,max,unique,bitrate,songtitle", counted from the listeners it sees.
 * Run: java stubs/streamserver/StreamServer.java [port=8000] [folder=stubs/media]
 */
public class StreamServer {
    static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final File folder;
    private final byte[] loop;
    private final int dataStart, bitrate;
    private final String title;
    private final Set<String> addresses = new HashSet<>();
    private int current, peak;
    private volatile boolean running = true;

    private StreamServer(int port, File folder) throws IOException {
        this.folder = folder;
        File[] wavs = folder.listFiles((d, n) -> n.endsWith(".wav"));
        if (wavs == null || wavs.length == 0) {
            throw new IOException("no .wav to loop in " + folder);
        }
        Arrays.sort(wavs);
        loop = Files.readAllBytes(wavs[0].toPath());
        title = wavs[0].getName().replaceFirst("\\.wav$", "");
        // walk the RIFF chunks for the byte rate ("fmt ") and the start of the samples ("data")
        ByteBuffer b = ByteBuffer.wrap(loop).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12, rate = 0;
        while (pos + 8 <= loop.length && !new String(loop, pos, 4, "US-ASCII").equals("data")) {
            if (new String(loop, pos, 4, "US-ASCII").equals("fmt ")) {
                rate = b.getInt(pos + 16);
            }
            pos += 8 + b.getInt(pos + 4);
        }
        dataStart = Math.min(pos + 8, loop.length);
        bitrate = rate * 8 / 1000;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StreamServer start(int port, File folder) throws IOException {
        return new StreamServer(port, folder);
    }

    public void stop() {
        running = false;
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(1);
        try {
            if (name.equals("stream")) {
                stream(ex);
            } else if (name.equals("7.html")) {
                String line;
                synchronized (this) {
                    // The second field is always 1 in this stub, unlike a SHOUTcast server, where
                    // it is 1 only while a source is connected and 0 otherwise.
                    line = current + ",1," + peak + "," + MAX_LISTENERS + "," + addresses.size() + ","
                            + bitrate + "," + title;
                }
                send(ex, "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
            } else {
                File f = new File(folder, new File(name).getName());
                if (name.isEmpty() || !f.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                send(ex, name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                        : "application/octet-stream", Files.readAllBytes(f.toPath()));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    /** Sends the header once, then the samples over and over at the file's own rate, until the listener leaves. */
    private void stream(HttpExchange ex) throws IOException {
        // No listener is turned away in this stub; current can pass MAX_LISTENERS, which only
        // appears in the status line, unlike SHOUTcast, which refuses listeners once its maximum
        // is reached.
        synchronized (this) {
            addresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
            peak = Math.max(peak, ++current);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/x-wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(loop, 0, dataStart);
            int chunk = Math.max(1, bitrate * 1000 / 8 / 10), pos = dataStart;
            while (running && dataStart < loop.length) {
                int n = Math.min(chunk, loop.length - pos);
                out.write(loop, pos, n);
                out.flush();
                pos = pos + n == loop.length ? dataStart : pos + n;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("Stream server on http://127.0.0.1:" + port + "/ serving " + folder);
    }
}
