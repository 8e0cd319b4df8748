/*
 * Tests Playlist without the managers: M3U expansion fetched from a local HTTP server, failed or
 * cancelled expansion, the JSON file round trip, parcelling a track, and moving through the list
 * under repeat and shuffle modes. Each test gets its own server with two paths: one serves a fixed
 * M3U body, and the other sends one line and then waits. The latch requested opens once that slow
 * reply has begun, and release lets it finish, so a test can cancel a read partway through.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/** Rules under the managers' jobs: the JSON store, M3U expansion and moves through the list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void serveM3u() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body covers the cases expansion must handle: a relative path, a blank line, an
            // absolute URL with no #EXTINF line, and an #EXTINF length of -1.
            byte[] body = "#EXTM3U\n#EXTINF:12,First\none.mp3\n\nhttp://127.0.0.1:1/two.mp3\n#EXTINF:-1,Radio\nradio\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.m3u", exchange -> {
            // A length of 0 sends the reply in chunks, so the first line reaches the client while
            // the rest waits on release.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("a.mp3\n".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            requested.countDown();
            try {
                release.await();
                exchange.getResponseBody().write("b.mp3\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // the client has gone
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Released first so that no slow handler is left waiting on the latch once the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            // Each file name is also the track's title and description; for example, count 3 gives
            // asset tracks t0.wav, t1.wav and t2.wav.
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("Audio200848/p", "P").addTracks(files, files, files, types).build();
    }

    @Test
    public void m3uEntryIsReplacedByItsEntries() {
        assertTrue(Playlist.isExpandable(app, R.array.Audio200958_track_types, R.array.Audio200958_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio200848_track_types, R.array.Audio200848_track_files));
        Playlist playlist = new Playlist.PlaylistExpander("Audio200958/p", "P").addTracks(
                new String[] {"a.wav", base + "list.m3u", "http://127.0.0.1:1/live"},
                new String[] {"A", "List", "Live"}, new String[] {"", "from list", ""},
                new String[] {"asset", "playlist", "stream"}).build();
        // Three inputs become five tracks: a.wav, the list's three entries in place of the
        // playlist entry, then the live stream.
        assertEquals(5, playlist.size());
        // one.mp3 was relative, so it resolves against the list's own URL.
        assertEquals(base + "one.mp3", playlist.getUri(1));
        assertEquals("First", playlist.getItem(1).title);
        // An entry from the list takes the description given to the playlist entry it replaced.
        assertEquals("from list", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).isDownloadable());
        // With no #EXTINF line, the entry's URI becomes its title.
        assertEquals("http://127.0.0.1:1/two.mp3", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isDownloadable());
        // An entry of unknown length (-1) is a live stream.
        assertEquals("Radio", playlist.getItem(3).title);
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertTrue(playlist.getItem(4).type.isLiveStream());
        // The folder is the id up to the slash, so Audio200958/p gives Audio200958.
        assertEquals("Audio200958", playlist.folder);
    }

    @Test
    public void failedOrCancelledExpansionBuildsNothing() throws Exception {
        String[] one = {"x"};
        // The server has no context for missing.m3u, so the fetch fails and build returns null.
        assertNull(new Playlist.PlaylistExpander("a/p", "P")
                .addTracks(new String[] {base + "missing.m3u"}, one, one, new String[] {"playlist"}).build());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("a/p", "P");
        // addTracks blocks on this thread while slow.m3u waits on release, so the cancel lands
        // mid-download.
        Thread worker = new Thread(() -> expander.addTracks(new String[] {base + "slow.m3u"}, one, one, new String[] {"playlist"}));
        worker.start();
        requested.await();
        assertTrue(expander.isRunning());
        expander.cancel();
        release.countDown();
        // The 10 s limit keeps a stuck worker from hanging the test run.
        worker.join(10000);
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        assertNull(expander.build());
    }

    @Test
    public void jsonFileReadsBackTheSavedPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio200958/p", "Hits");
        expander.description = "d";
        expander.creator = "c";
        Playlist saved = expander.addTracks(new String[] {"a.wav", "http://h/s"}, new String[] {"A", "S"},
                new String[] {"da", "ds"}, new String[] {"asset", "stream"}).build();
        saved.getItem(0).artist = "Ed";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        // writeTo records savedAt in the writer, and the reader must read back the same value.
        writer.writeTo(app, "p.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.readFrom(app, "p.json");
        Playlist read = reader.buildPlaylist(app);
        assertFalse(reader.isInvalid());
        assertEquals(writer.savedAt, reader.savedAt);
        assertTrue(read.matches(saved));
        assertEquals("Hits d c Audio200958", read.title + " " + read.description + " " + read.creator + " " + read.folder);
        assertEquals("Ed", read.getItem(0).artist);
        assertTrue(read.getItem(1).type.isLiveStream());

        Parcel parcel = Parcel.obtain();
        read.getItem(0).writeToParcel(parcel, 0);
        // The parcel must be rewound before it is read, because writing leaves the position at the
        // end of the data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("A da Ed", copy.title + " " + copy.description + " " + copy.artist);
        assertTrue(copy.isSameTrack(read.getItem(0)) && copy.isAsset());
    }

    @Test
    public void missingBadOrStoppedReadsAreReported() throws Exception {
        try {
            new Playlist.PlaylistLoader().readFrom(app, "none.json");
            // A missing file surfaces as FileNotFoundException from readFrom, not as an invalid
            // loader.
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // savedAt alone, with no id or tracks, makes the loader invalid.
            out.write("{\"savedAt\":1}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.readFrom(app, "bad.json");
        assertTrue(bad.isInvalid());

        new Playlist.PlaylistLoader(tracks(2)).writeTo(app, "p.json");
        Playlist.PlaylistLoader stopped = new Playlist.PlaylistLoader();
        // A stop reason set before readFrom makes the read end as cancelled, and buildPlaylist
        // then returns null.
        stopped.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
        stopped.readFrom(app, "p.json");
        assertTrue(stopped.isCancelled());
        assertNull(stopped.buildPlaylist(app));
    }

    @Test
    public void nextAndPreviousHonourRepeatModeAtTheEnds() {
        Playlist playlist = tracks(3);
        assertEquals(0, playlist.getCurrentIndex());
        // Before any repeat mode is set, previous at the first track stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track a manual next stays put, but an automatic next moves to -1, which ends
        // play.
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on an automatic advance; a manual next still moves from 1 to 2.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: an automatic next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = tracks(5);
        Playlist sameList = tracks(5);
        assertTrue(playlist.hasSameOrder(sameList));
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffling changes only the play order, so isSamePlaylist and matches still hold against
        // the unshuffled copy.
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sameList));
        assertTrue(playlist.isSamePlaylist(sameList) && playlist.matches(sameList) && !playlist.isSamePlaylist(null));

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Four automatic advances must reach five distinct indices, track 3 among them, and one
        // more runs past the end to -1.
        for (int i = 0; i < 4; i++) {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, played.size());
        assertTrue(played.contains(3));
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
    }
}
