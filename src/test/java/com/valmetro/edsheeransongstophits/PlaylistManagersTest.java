/*
 * Tests three playlist manager services through the intents Android would deliver: each test
 * starts intents on an IntentService, runs its worker looper, then checks the static current
 * playlist, the stored status and the broadcasts. The helpers build the action and extra names,
 * deliver a batch to one instance and reduce the recorded broadcasts to short names. The shared
 * round trip expands a seed playlist and saves it, then clears it and loads it back on a fresh
 * instance. The other tests cover stale, missing and nameless files, a zero age limit, jobs with
 * no playlist, and cancelling queued jobs.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The three playlist managers, driven through their intents as Android delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Package prefix shared by every action, extra and broadcast name below.
     */
    private static final String P = "com.valmetro.edsheeransongstophits.";
    /**
     * Extra keys use this one prefix for all three managers, for example X + "FILENAME".
     */
    private static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noCurrentPlaylist() {
        // The managers keep these playlists in static fields, so each test clears them first.
        Audio200848_PlaylistManager.setCurrentPlaylist(null);
        Audio200958_PlaylistManager.setCurrentPlaylist(null);
        Audio200831_PlaylistManager.setPlaylist(null);
    }

    private static Intent action(String manager, String action) {
        // For example, Audio200848 and LOAD give P + "Audio200848.PlaylistManager.action.LOAD".
        return new Intent(P + manager + ".PlaylistManager.action." + action);
    }

    private static Intent load(String manager, String file, long maxAge) {
        // maxAge is in milliseconds; the tests pass 0 to turn the limit off and 86400000 for one
        // day.
        return action(manager, "LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand(String manager, String file) {
        // Every manager is given the Audio200848 resource arrays, and SAVE_AFTER_EXPANDING makes
        // the expansion also save to FILENAME, which the PLAYLIST_SAVED broadcast confirms.
        return action(manager, "EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio200848_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio200848_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio200848_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio200848_track_types)
                .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist base() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio200848/playlist_test", "Hits");
        expander.description = "All hits";
        expander.image = "cover_rain.png";
        expander.creator = "bar tester";
        expander.date = "2024-11-05";
        return expander.build();
    }

    /** Starts the intents on one service instance and waits until its worker has handled them. */
    private static <T extends IntentService> void deliver(ServiceController<T> service, Intent... intents) {
        for (int i = 0; i < intents.length; i++) {
            // Start ids run from 1 to n in the order given, and the IntentService queues each
            // intent for its worker thread.
            service.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // IntentService keeps its worker looper private, so it is read by reflection and idled
        // until the queue is empty; the main looper is idled after it, so work the jobs posted
        // there is also done before any assert.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Broadcast names of one manager, with the status extra where one is sent. */
    private List<String> broadcasts(String manager) {
        List<String> names = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS STALE
            // becomes "PLAYLIST_NOT_LOADED STALE"; another manager's broadcast keeps its full
            // action.
            String name = sent.getAction().replace(P + manager + ".PlaylistManager.broadcast.", "");
            String status = sent.getStringExtra(X + "STATUS");
            names.add(status == null ? name : name + " " + status);
        }
        return names;
    }

    private void writeSavedAt(String file, long savedAt) throws Exception {
        try (OutputStream out = app.openFileOutput(file, 0)) {
            // Only savedAt varies, and the track list is empty, which is enough for the age check
            // to decide.
            out.write(("{\"savedAt\":" + savedAt + ",\"id\":\"Audio200848/p\",\"tracks\":[]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Takes the setter, getter and status reader as functions because the three managers name them
     * differently.
     */
    private <T extends IntentService> void expandSaveLoad(Class<T> manager, String name, Consumer<Playlist> set,
            Supplier<Playlist> current, Function<ContextWrapper, PlaylistStatus> status) {
        set.accept(base());
        deliver(Robolectric.buildService(manager).create(), expand(name, name + ".json"));
        Playlist expanded = current.get();
        // The three Audio200848 arrays yield three tracks, and base()'s metadata must survive
        // expansion.
        assertEquals(3, expanded.size());
        assertEquals("Tone C", expanded.getItem(1).title);
        assertEquals("All hits cover_rain.png bar tester 2024-11-05",
                expanded.description + " " + expanded.image + " " + expanded.creator + " " + expanded.date);
        assertEquals(PlaylistStatus.SAVED, status.apply(app));

        // With the static playlist cleared and a new instance started, the load can only get the
        // playlist back from the saved file.
        set.accept(null);
        // A 60000 ms limit easily covers a file written moments before, so the status is FRESH.
        deliver(Robolectric.buildService(manager).create(), load(name, name + ".json", 60000L));
        assertTrue(current.get().matches(expanded));
        Playlist loaded = current.get();
        assertEquals("All hits cover_rain.png bar tester 2024-11-05",
                loaded.description + " " + loaded.image + " " + loaded.creator + " " + loaded.date);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts(name));
    }

    @Test
    public void expandSavesAFileThatLoadReadsBack() {
        expandSaveLoad(Audio200848_PlaylistManager.class, "Audio200848", Audio200848_PlaylistManager::setCurrentPlaylist,
                Audio200848_PlaylistManager::getCurrentPlaylist, Audio200848_PlaylistManager::readStatus);
        // Recorded broadcasts accumulate over the whole test, so they are cleared before the next
        // manager's list is compared.
        shadowOf(app).clearBroadcastIntents();
        expandSaveLoad(Audio200958_PlaylistManager.class, "Audio200958", Audio200958_PlaylistManager::setCurrentPlaylist,
                Audio200958_PlaylistManager::getCurrentPlaylist, Audio200958_PlaylistManager::getStoredStatus);
        shadowOf(app).clearBroadcastIntents();
        expandSaveLoad(Audio200831_PlaylistManager.class, "Audio200831", Audio200831_PlaylistManager::setPlaylist,
                Audio200831_PlaylistManager::getPlaylist, Audio200831_PlaylistManager::readStatus);
    }

    @Test
    public void loadReportsStaleMissingAndNamelessFiles() throws Exception {
        // Saved 25 hours ago against a one-day limit of 86400000 ms, so it is STALE; none.json was
        // never written, so it is NOT_FOUND; an empty name is reported as an error.
        writeSavedAt("old.json", System.currentTimeMillis() - 25 * 3600 * 1000L);
        deliver(Robolectric.buildService(Audio200831_PlaylistManager.class).create(),
                load("Audio200831", "old.json", 86400000L), load("Audio200831", "none.json", 86400000L),
                load("Audio200831", "", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"),
                broadcasts("Audio200831"));
        // The stored status is the last job's, and none of the failed loads sets a playlist.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio200831_PlaylistManager.readStatus(app));
        assertNull(Audio200831_PlaylistManager.getPlaylist());
    }

    @Test
    public void ageLimitIsOffAtZeroAndAFutureSaveIsStale() throws Exception {
        // savedAt 1000 is long past, yet it loads because the limit is 0; a save one hour in the
        // future is STALE even under a one-day limit.
        writeSavedAt("old.json", 1000L);
        writeSavedAt("future.json", System.currentTimeMillis() + 3600 * 1000L);
        deliver(Robolectric.buildService(Audio200848_PlaylistManager.class).create(),
                load("Audio200848", "future.json", 86400000L), load("Audio200848", "old.json", 0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts("Audio200848"));
        assertEquals("Audio200848", Audio200848_PlaylistManager.getCurrentPlaylist().folder);
    }

    @Test
    public void expandAndSaveWithoutAPlaylistFail() {
        // No playlist was set, so both EXPAND and SAVE fail, and SAVE, running last, leaves its
        // error as the stored status.
        deliver(Robolectric.buildService(Audio200958_PlaylistManager.class).create(),
                expand("Audio200958", "x.json"), action("Audio200958", "SAVE").putExtra(X + "FILENAME", "x.json"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING"), broadcasts("Audio200958"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio200958_PlaylistManager.getStoredStatus(app));
    }

    @Test
    public void cancelStopsTheLoadAndExpansionWaitingBehindARunningJob() throws Exception {
        Playlist playlist = base();
        Audio200958_PlaylistManager.setCurrentPlaylist(playlist);
        ServiceController<Audio200958_PlaylistManager> service = Robolectric.buildService(Audio200958_PlaylistManager.class).create();
        CountDownLatch running = new CountDownLatch(1);
        // Blocks the worker looper on a latch, so the LOAD and EXPAND queued behind it cannot
        // start before CANCEL arrives.
        new Handler((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).post(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        service.withIntent(load("Audio200958", "x.json", 0L)).startCommand(0, 1);
        service.withIntent(expand("Audio200958", "x.json")).startCommand(0, 2);
        service.withIntent(action("Audio200958", "CANCEL")).startCommand(0, 3);
        // The service has already stopped itself while its worker is still blocked.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        running.countDown();
        // Releasing the latch lets the queued jobs run; each reports its own cancellation, the
        // last status is stored, and the same playlist object stays current.
        deliver(service);
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts("Audio200958"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio200958_PlaylistManager.getStoredStatus(app));
        assertSame(playlist, Audio200958_PlaylistManager.getCurrentPlaylist());
    }
}
