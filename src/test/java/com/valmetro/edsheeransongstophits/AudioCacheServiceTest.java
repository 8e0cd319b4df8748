/*
 * Tests AudioCacheService and the services it starts (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver) against an in-process HttpServer on a free local port. Every path answers with
 * the 20000 bytes of TONE in 1000-byte chunks; paths starting with /page are labelled as HTML, and
 * paths starting with /slow wait 250 ms after each chunk. A receiver registered in setUp collects
 * the cache and downloader broadcasts in received. The await helper creates each started service
 * once, delivers the intents and records them in delivered, while idling the main looper until a
 * condition holds. Tests queue actions with start, wait with await and read results through sent
 * and extra.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.*;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.valmetro.edsheeransongstophits.";
    /**
     * Shared by the server and the assertions: 20000 bytes, filled with 7 in setUp, served as
     * twenty 1000-byte chunks.
     */
    private static final byte[] TONE = new byte[20000];
    /**
     * Every matching broadcast, in arrival order; sent filters it by action.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every started-service intent await has handed to a service, in order, so tests can count or
     * list the work that was started.
     */
    private final List<Intent> delivered = new ArrayList<>();
    /**
     * Service instances created by await, one per class name, so repeated starts reach the same
     * instance as they would on Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> acs;
    /**
     * Raised before each delivery, so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Arrays.fill(TONE, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool runs each exchange on its own thread, so a slow response does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The mixed-case type with a charset parameter checks that the refusal matches MIME
            // types regardless of case and parameters.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "Text/HTML; charset=UTF-8" : "audio/mpeg");
            // A length of 0 sends the body chunked, with no Content-Length, so the size is only
            // known at the end of the stream.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < TONE.length; i += 1000) {
                    out.write(TONE, i, 1000);
                    out.flush();
                    // Twenty chunks with a 250 ms pause after each take about 5 s, long enough to
                    // observe DOWNLOADING and cancel.
                    if (path.startsWith("/slow"))
                        Thread.sleep(250);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Only created here; the start helper delivers each command separately.
        acs = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter();
        // The seven AudioCache events are listed by name, plus FileDownloader's DOWNLOADED and
        // ERROR below.
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" "))
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "FileDownloader.broadcast.DOWNLOADED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // A filter must list every category an intent carries, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Also destroys the services await created, so none carries over into the next test.
        for (ServiceController<? extends Service> c : running.values())
            c.destroy();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(ServiceController<AudioCacheService> c, String action, String extra, String value) {
        // Builds the action as P + "AudioCache.action." + action with one string extra under P +
        // "extra." + extra, for example action DOWNLOAD with FROM_URI set to the URI.
        c.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value)).startCommand(0, ++startId);
    }

    /** As Android does: each intent the app started goes to its service, created once, while the main looper runs. */
    private void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds of about 10 ms each, checking the condition before each round; the
        // last check fails the test if it never held.
        for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
            // Drains every intent started so far, including those started by services this loop
            // just delivered to.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; delivered.add(i)) {
                String name = i.getComponent().getClassName();
                if (!running.containsKey(name))
                    running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                running.get(name).withIntent(i).startCommand(0, ++startId);
            }
            // The sleep gives the HTTP and worker threads time to run; idling the main looper then
            // runs the callbacks and broadcasts they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : received)
            if ((P + action).equals(i.getAction()))
                found.add(i);
        return found;
    }

    private static String extra(Intent i, String name) {
        return i.getStringExtra(P + "extra." + name);
    }

    /**
     * Returns the TO_PATH of the first DOWNLOADED broadcast after checking that its FROM_URI is
     * the requested URI, so it is meant to be called once per test.
     */
    private String download(String uri) throws Exception {
        start(acs, "DOWNLOAD", "FROM_URI", uri);
        await(() -> !sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertEquals(uri, extra(sent("AudioCache.broadcast.DOWNLOADED").get(0), "FROM_URI"));
        return extra(sent("AudioCache.broadcast.DOWNLOADED").get(0), "TO_PATH");
    }

    /**
     * A second download of a cached URI answers ALREADY_IN_CACHE with the same path, and OVERWRITE
     * replaces the file.
     */
    @Test
    public void downloadWritesTheFileIntoTheCacheAndASecondDownloadIsAlreadyInCacheUnlessOverwriting() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);
        assertEquals(acs.get().getCacheFolder(), new File(path).getParent());
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(acs.get().isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, acs.get().getStatus(uri));

        start(acs, "DOWNLOAD", "FROM_URI", uri);
        await(() -> !sent("AudioCache.broadcast.ALREADY_IN_CACHE").isEmpty());
        assertEquals(path, extra(sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0), "TO_PATH"));
        // One delivered intent, the first download's, shows that the cache hit started no second
        // download.
        assertEquals(1, delivered.size());

        // Overwriting the file with one byte makes the later byte comparison show that the file
        // really was fetched again.
        Files.write(new File(path).toPath(), new byte[] {1});
        acs.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.OVERWRITE", true)).startCommand(0, ++startId);
        await(() -> sent("AudioCache.broadcast.DOWNLOADED").size() == 2);
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * An HTML answer ends in ERROR with no file left at the cache path.
     */
    @Test
    public void anHtmlAnswerEndsInErrorAndNoFile() throws Exception {
        String uri = url("/page.mp3");
        start(acs, "DOWNLOAD", "FROM_URI", uri);
        await(() -> !sent("AudioCache.broadcast.ERROR").isEmpty());
        assertEquals(CacheItem.Status.ERROR, acs.get().getStatus(uri));
        assertFalse(new File(acs.get().getCachePath(uri)).exists());
    }

    /**
     * Cancelling during the slow download sets CANCELLED and leaves no cached entry and no file.
     */
    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        start(acs, "DOWNLOAD", "FROM_URI", uri);
        // Waits until the download is actually running, so cancelDownload meets a transfer in
        // progress rather than a queued one.
        await(() -> acs.get().getStatus(uri) == CacheItem.Status.DOWNLOADING);
        acs.get().cancelDownload(uri);
        await(() -> acs.get().getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(acs.get().isCached(uri));
        assertFalse(new File(acs.get().getCachePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);
        start(acs, "DELETE", "FROM_URI", uri);
        await(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(path, extra(sent("AudioCache.broadcast.DELETED").get(0), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.get().isCached(uri));
    }

    @Test
    public void aDeletionEndingAfterTheServiceIsDestroyedStillReportsIt() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);
        start(acs, "DELETE", "FROM_URI", uri);
        // Destroying the service right after queueing the delete; await still delivers whatever
        // the delete started, and the DELETED broadcast still arrives.
        acs.destroy();
        await(() -> !sent("AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(new File(path).exists());
    }

    /**
     * Saving then loading by file name carries the item's downloaded flag, status, path and
     * playback position into a new service instance.
     */
    @Test
    public void aSavedCacheLoadsInANewService() throws Exception {
        String uri = url("/tone.mp3");
        String path = download(uri);
        acs.get().setPlaybackPosition(uri, 1234);
        start(acs, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        await(() -> !sent("AudioCache.broadcast.SAVED").isEmpty());
        acs.destroy();

        // Created directly, not through await, so this second instance is not in running.
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        start(second, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        await(() -> !sent("AudioCache.broadcast.LOADED").isEmpty());
        CacheItem item = second.get().getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(path, item.cachePath);
        assertEquals(1234, item.playbackPosition);
    }

    @Test
    public void aBoundClientHearsEachStatusChange() throws Exception {
        // Makes bindService hand back the binder acs returns, so the connection below reaches the
        // same instance as acs.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), acs.get().onBind(new Intent()));
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder holds a reference to its service; this reads the service out of it.
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        // Without clearing, await would take the recorded bind intent as a start and create a
        // second AudioCacheService.
        shadowOf(app).clearStartedServices(); // the shadow records the bind as a start too
        List<String> heard = new ArrayList<>();
        bound[0].setListener((uri, status) -> heard.add(status.name()));
        download(url("/tone.mp3"));
        // The listener hears each status change in order, and the STATUS_CHANGE broadcasts carry
        // the same sequence.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        List<String> broadcast = new ArrayList<>();
        for (Intent i : sent("AudioCache.broadcast.STATUS_CHANGE"))
            broadcast.add(extra(i, "STATUS"));
        assertEquals(heard, broadcast);
    }

    /**
     * Only path arithmetic is checked here; nothing is downloaded.
     */
    @Test
    public void theCachePathStaysInTheCacheFolderAndKeepsFilesApart() {
        AudioCacheService s = acs.get();
        String a = s.makeCachePath("http://127.0.0.1/a/song.mp3");
        // The file name keeps the URL's last segment after an underscore, and two URLs with the
        // same last segment but different folders get different paths.
        assertTrue(a.startsWith(s.getCacheFolder() + "/") && a.endsWith("_song.mp3"));
        assertNotEquals(a, s.makeCachePath("http://127.0.0.1/b/song.mp3"));
        // An encoded "../" sequence and a URL with no path both still resolve to files directly
        // inside the cache folder.
        assertEquals(s.getCacheFolder(), new File(s.makeCachePath("http://127.0.0.1/a%2F..%2F..%2Fx.mp3")).getParent());
        assertEquals(s.getCacheFolder(), new File(s.makeCachePath("http://127.0.0.1")).getParent());
    }

    /**
     * Started directly with FileDownloader, outside AudioCacheService, so only its own handling of
     * the MIME list is tested.
     */
    @Test
    public void onlyTheListedMimeTypesAreRefusedWhateverTheirCaseAndParameters() throws Exception {
        File file = new File(app.getCacheDir(), "page");
        Intent get = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url("/page"))
                .putExtra(P + "extra.TO_PATH", file.getPath());
        // A copy of get is used so that the later plain start goes out without the list of refused
        // types.
        app.startService(new Intent(get).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html"))));
        // The listed type is "text/html" while the server sends "Text/HTML; charset=UTF-8", and
        // the download is still refused.
        await(() -> !sent("FileDownloader.broadcast.ERROR").isEmpty());
        assertFalse(file.exists());
        // Without the list, the same HTML answer is saved in full, 20000 bytes.
        app.startService(get);
        await(() -> !sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertEquals(TONE.length, file.length());
    }

    /**
     * queueCache saves the current file before switching, drops a switch that is taken back, and
     * does not reload the file already in use.
     */
    @Test
    public void queueCacheSavesTheCurrentFileBeforeSwitchingUnlessAskedForItAgain() throws Exception {
        AudioCacheService s = acs.get();
        s.queueCache("a.dat");
        await(() -> sent("AudioCache.broadcast.LOADED").size() == 1);
        // Asking for b and then for a again before either runs yields only a save of a: the switch
        // to b is dropped and a is not reloaded.
        s.queueCache("b.dat");
        s.queueCache("a.dat");
        await(() -> sent("AudioCache.broadcast.SAVED").size() == 1);
        // Switching to b then saves a once more and loads b, giving the four delivered steps
        // below.
        s.queueCache("b.dat");
        await(() -> sent("AudioCache.broadcast.LOADED").size() == 2);
        List<String> steps = new ArrayList<>();
        for (Intent i : delivered)
            steps.add(i.getComponent().getShortClassName() + " " + extra(i, "FILENAME"));
        assertEquals(Arrays.asList(".AudioCacheLoader a.dat", ".AudioCacheSaver a.dat", ".AudioCacheSaver a.dat",
                ".AudioCacheLoader b.dat"), steps);
        assertEquals("b.dat", extra(sent("AudioCache.broadcast.LOADED").get(1), "FILENAME"));
    }
}
