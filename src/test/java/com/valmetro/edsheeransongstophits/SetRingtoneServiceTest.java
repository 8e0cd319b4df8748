/*
 * Runs SetRingtoneService end to end under Robolectric. Each run starts the service with an
 * AudioItem, a folder name and a ringtone type as extras, then waits for the broadcast it sends
 * and checks the action name. A local HTTP server on a free port supplies the bytes of a web
 * track. A provider registered under the "media" authority receives what the service writes, so
 * the test can inspect the copied file, its flags and the system setting.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Setting a web track as a sound, and the failure of a track that cannot be copied. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * P prefixes both the extra keys and the broadcast actions; set strips it from the action, so
     * tests compare short names such as "RINGTONE_SET" or "ERROR".
     */
    private static final String P = "com.valmetro.edsheeransongstophits.SetRingtoneService.";
    /**
     * The server returns these bytes for every path, and the copy on disk must match them byte for
     * byte.
     */
    private static final byte[] TONE = "RIFF....WAVEfmt tone".getBytes();
    /**
     * This map is static and shared by both tests, so setUp clears it; otherwise a row left by one
     * test would break the other's size check.
     */
    private static final Map<Uri, ContentValues> rows = MediaStandIn.rows;
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        rows.clear();
        Robolectric.setupContentProvider(MediaStandIn.class, "media");
        // Port 0 lets the system pick a free port, which the test reads back through getAddress to
        // build the track URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 200 with TONE; only the last path segment matters, because it becomes
        // the name of the copied file.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, TONE.length);
            exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Counts broadcasts before starting, so the result is the first broadcast from this run even
     * when an earlier call in the same test already sent one; it polls for up to 200 × 50 ms = 10
     * s, and get(before) throws if nothing arrived.
     */
    private String set(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
        int before = shadowOf(app).getBroadcastIntents().size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 200 && sent.size() == before; i++) {
            Thread.sleep(50);
        }
        return sent.get(before).getAction().substring(P.length());
    }

    @Test
    public void webTrackBecomesTheDefaultRingtoneOnce() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/songs/remote.wav";
        AudioItem item = new AudioItem(url, "Remote tone", "", TrackType.URL);
        // The same item is set twice, and the single row expected below shows that the second run
        // must reuse the copy rather than insert a duplicate.
        assertEquals("RINGTONE_SET", set(item, "Audio200958", RingtoneManager.TYPE_RINGTONE));
        assertEquals("RINGTONE_SET", set(item, "Audio200958", RingtoneManager.TYPE_RINGTONE));

        assertEquals(1, rows.size());
        Map.Entry<Uri, ContentValues> row = rows.entrySet().iterator().next();
        File copy = new File(row.getValue().getAsString(MediaStore.MediaColumns.DATA));
        // The copy lands in a Ringtones folder under the URL's last segment, remote.wav.
        assertEquals("Ringtones/remote.wav", copy.getParentFile().getName() + "/" + copy.getName());
        assertArrayEquals(TONE, Files.readAllBytes(copy.toPath()));
        // TYPE_RINGTONE must set only the ringtone flag and leave notification and alarm false.
        assertEquals("true false false", row.getValue().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE) + " "
                + row.getValue().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION) + " "
                + row.getValue().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The stored setting carries a "0@" user prefix in its authority, which is removed before
        // it is compared with the row URI.
        assertEquals(row.getKey().toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE).replace("0@", ""));
    }

    @Test
    public void missingAssetSendsErrorAndSetsNothing() throws Exception {
        AudioItem item = new AudioItem("absent.wav", "Absent", "", TrackType.ASSET);
        // An ASSET name that does not exist cannot be copied, so the run must end with ERROR,
        // insert no row and leave ALARM_ALERT unset for this TYPE_ALARM request.
        assertEquals("ERROR", set(item, "Audio200848", RingtoneManager.TYPE_ALARM));
        assertEquals(0, rows.size());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
