/*
 * Drives the Audio200958 activity through its list rows, buttons, options menu and long-press
 * menus, then checks the bound AudioService, the playlist manager's broadcasts, the track-info
 * dialog, toasts and started services. Before each test, open starts a StreamServer on port 8000
 * that serves stubs/media, registers an endless live-stream media info for STREAM with
 * ShadowMediaPlayer, binds AudioService through Platform and sets up the activity. The row,
 * titles, tap, choose and info helpers read and work the screen. Every user action is followed by
 * platform.run() so that queued work settles before asserting; choose leaves that call to its
 * caller. close stops the server.
 */
package com.valmetro.edsheeransongstophits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/** The Audio200958 screen driven by taps and menu choices, with the stream server stand-in on port 8000. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Platform.ManagedDialogs.class, qualifiers = "w480dp-h800dp")
public class Audio200958ScreenTest {
    /**
     * Prefix shared by the app's action, broadcast and extra names, as in P +
     * "audio.action.START".
     */
    private static final String P = "com.valmetro.edsheeransongstophits.";
    private static final String REMOTE = "http://127.0.0.1:8000/remote.wav";
    private static final String STREAM = "http://127.0.0.1:8000/stream";
    /**
     * Restarted within unreadableStatusIsRememberedAndNotFetchedAgain, so it is a field rather
     * than a local of open.
     */
    private StreamServer server;
    private Platform platform;
    private AudioService service;
    private ActivityController<Audio200958> controller;
    private Audio200958 activity;

    @Before
    public void open() throws Exception {
        // Started before the activity is built, so that anything fetched while the activity sets
        // up finds port 8000 listening.
        server = StreamServer.start(8000, new File("stubs/media"));
        platform = new Platform();
        // A live stream has no duration; an event an hour in keeps the shadow from ending it at once.
        ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        // Keyed on the exact STREAM data source, so only a player given that URL gets the endless
        // info; REMOTE plays with whatever the shadow gives it by default.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);
        // Keeps the service instance itself so tests can read its state, current item and position
        // directly.
        service = platform.bind(AudioService.class, P + "audio.action.START");
        // setup() takes the activity through create, start and resume, so the list and options
        // menu exist when platform.run() drains what the activity queued.
        controller = Robolectric.buildActivity(Audio200958.class).setup();
        activity = controller.get();
        platform.run();
    }

    @After
    public void close() {
        server.stop();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so
        // asking for a row that is not laid out throws NullPointerException here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Counts from the adapter, not the child views, so every playlist entry is read through
        // row(), in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> managerBroadcasts() {
        List<String> names = new ArrayList<>();
        // The shadow application's broadcast log keeps every intent sent during the test,
        // including those sent by an activity that has since been destroyed, so the result only
        // grows within a test.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().startsWith(P + "Audio200958.PlaylistManager.broadcast.")) {
                // Keeps only the part after the last dot, so an action ending in
                // ".broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED".
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return names;
    }

    private void tap(int id) {
        // performClick runs the view's click listener at once; the platform.run() after it lets
        // the service finish what the click started.
        activity.findViewById(id).performClick();
        platform.run();
    }

    /** Long-press menu of a row, as the activity fills it, then the entry with that title; the platform is not run. */
    private void choose(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Every item whose title matches is selected, so two entries with the same title would
        // both fire.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Compares against the localized string of the resource id, so the test follows the
            // same resource the activity puts in the menu.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(item);
            }
        }
    }

    private String info(int id) {
        // Takes the most recently shown dialog, so each call reads the dialog opened by the latest
        // choose.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = dialog.findViewById(id);
        // null marks a field the dialog hides (GONE or INVISIBLE), which keeps a hidden field
        // apart from one that is shown but empty.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * First open: the list has five rows, the last two repeating "Remote tone" and "Live stream",
     * and the manager reports NOT_LOADED, EXPANDED and SAVED and leaves a playlist file.
     */
    @Test
    public void opensExpandedAndSavedThenLoadsTheSavedFileAndRefreshes() {
        assertEquals(List.of("Tone G", "Remote tone", "Live stream", "Remote tone", "Live stream"), titles());
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(new File(activity.getFilesDir(), "Audio200958_playlist.json").isFile());

        // Tearing down and rebuilding the activity shows the file is reused: the log adds SAVED,
        // LOADED and SAVED after the first three entries, and no second NOT_LOADED or EXPANDED
        // appears.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio200958.class).setup();
        activity = controller.get();
        platform.run();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED",
                "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(5, titles().size());

        // Refresh shows an action view while it works and clears it once the platform has run;
        // entries 6 and 7 of the cumulative log are the EXPANDED and SAVED it causes.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        platform.run();
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts().subList(6, 8));
        assertNull(refresh.getActionView());
        assertEquals(5, titles().size());
    }

    /**
     * One remote file and one live stream are taken through play, seek, pause, resume, next, share
     * and stop.
     */
    @Test
    public void remoteFileAndLiveStreamPlayPauseSeekNextStop() {
        row(1).performClick();
        platform.run();
        assertEquals(REMOTE + " Playing", service.getCurrentItem().uri + " " + service.getState());
        assertEquals("Remote tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag by the user, so the activity treats the change as a seek
        // request.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        platform.run();
        assertEquals(1500, service.getCurrentPosition());
        // 1500 ms reads "0:01", so the half second is dropped rather than rounded up.
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());

        // next moves from row 1 to row 2, the list's own live stream.
        tap(R.id.next);
        assertEquals(STREAM + " Playing", service.getCurrentItem().uri + " " + service.getState());
        assertEquals("Live stream", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // a live stream cannot seek
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1000, true);
        platform.run();
        // The 1000 ms seek is ignored on the live stream, so the position stays below it.
        assertTrue(service.getCurrentPosition() < 1000);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share text joins the current title and its URI.
        assertEquals("Listening to Live stream " + STREAM,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        shadowOf(activity).clickMenuItem(R.id.stop);
        platform.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        // After stop, the play button is visible again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * The track-info dialog shows the server's status for a stream and the retriever's tags for a
     * remote file.
     */
    @Test
    public void trackInfoShowsStreamStatusAndRemoteTags() throws Exception {
        // Row 4 is the M3U's live stream entry.
        try (InputStream listener = new URL(STREAM).openStream()) {
            // Reading one byte holds an open connection, so the server counts one listener while
            // the dialog's status is fetched; try-with-resources closes it only after
            // platform.run().
            listener.read();
            choose(4, R.string.audio_context_menu_track_info);
            platform.run();
        }
        // The stream's title field shows the title and "remote" on separate lines, with an empty
        // line between them.
        assertEquals("Live stream\n\nremote", info(R.id.title_text));
        assertEquals("Server is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 32\nBitrate: 64 kbps",
                info(R.id.shoutcast_text));

        // Tags are registered for the REMOTE data source only; album is left out, so its field is
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone at 440");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        choose(1, R.string.audio_context_menu_track_info);
        platform.run();
        // Fields are joined with "|" so one assertion checks all six; the two nulls are the hidden
        // album and server-status fields.
        assertEquals("Tone at 440|Stand-in|null|2024|null|A tone fetched from the stream server", info(R.id.title_text) + "|"
                + info(R.id.artist_text) + "|" + info(R.id.album_text) + "|" + info(R.id.year_text) + "|"
                + info(R.id.shoutcast_text) + "|" + info(R.id.description_text));
    }

    /**
     * A failed status read is remembered for that entry: after the server is back, the dialog
     * still shows no status and does not try again.
     */
    @Test
    public void unreadableStatusIsRememberedAndNotFetchedAgain() throws Exception {
        // With the server down, the status request for row 2 cannot be answered.
        server.stop();
        choose(2, R.string.audio_context_menu_track_info);
        platform.run();
        assertEquals("Live stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));

        // Same port and folder as in open, so only the remembered failure can keep the status
        // hidden.
        server = StreamServer.start(8000, new File("stubs/media"));
        choose(2, R.string.audio_context_menu_track_info);
        platform.run();
        assertEquals("Live stream", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("The stream server's endless stream", info(R.id.description_text));
    }

    @Test
    public void liveStreamIsRefusedAsASound() {
        // Storage is mounted and both permissions are granted, so the refusals below come from the
        // entries being live streams.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        // Row 2 is the list's own live stream, row 4 the M3U's.
        for (int row : new int[] {2, 4}) {
            for (int i = 0; i < 3; i++) {
                choose(row, entries[i]);
                assertEquals("A live stream can't be set as your " + names[i] + ".", ShadowToast.getTextOfLatestToast());
            }
        }
        // peekNextStartedService does not remove the intent; null here shows that no refusal
        // started a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // A remote file is accepted: the notification-sound entry starts SetRingtoneService with
        // the item and the type as extras.
        choose(1, R.string.audio_context_menu_notification_sound);
        Intent set = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(REMOTE, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
    }
}
