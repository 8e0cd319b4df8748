/*
 * Tests AudioService and SoundboardService against Robolectric's ShadowMediaPlayer. Any
 * unregistered source lasts 3000 ms, STREAM is an endless live source, and BROKEN throws
 * IOException when set as a source. bind creates a service, takes it from the binder returned by
 * onBind, and hands it a playlist. send delivers one action through onStartCommand and runs the
 * main looper, and the looper's clock, moved with idle, also drives the player's position and
 * track ends. sent reads results back from the app's broadcast log and lastPlayer from the newest
 * player.
 */
package com.valmetro.edsheeransongstophits;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.valmetro.edsheeransongstophits.";
    private static final String STREAM = "http://127.0.0.1:8000/live";
    private static final String BROKEN = "http://127.0.0.1:8000/missing.mp3";

    /**
     * Shadow of the application, whose broadcast log sent reads.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set by the create listener each time a player is built, so it always points at the newest
     * player, even after the service replaces one.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;

    @Before
    public void setUp() {
        // Assets come as file descriptors: every source not registered below lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        // A live stream has no duration; an event an hour in keeps the shadow from ending it at once.
        MediaInfo live = new MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        // Registered for the exact STREAM source, so seeking and track ends on the stream follow
        // this info rather than the 3000 ms default.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);
        // setDataSource with BROKEN throws this IOException, and its message is checked in the
        // broadcast error text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
    }

    /** Binds as the activities do and hands the service a playlist of the given assets or URLs. */
    private AudioService bind(ServiceController<? extends AudioService> controller, String... files) {
        String[] types = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The exact STREAM URL is typed "stream", any other http source "url" and everything
            // else "asset"; for example BROKEN becomes "url" and "tone_a.wav" becomes "asset".
            types[i] = files[i].equals(STREAM) ? "stream" : files[i].startsWith("http") ? "url" : "asset";
            // Titles follow position, so "Track 1" is the second entry.
            titles[i] = "Track " + i;
        }
        Intent start = new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0);
        // Works for subclasses too, since the service comes from the binder's reference.
        service = (AudioService) ((ServiceBinder) controller.create().get().onBind(start)).serviceReference.get();
        service.setPlaylist(new Playlist.PlaylistExpander("Audio200848/test", "Test")
                .addTracks(files, titles, new String[files.length], types).build());
        return service;
    }

    private void send(String action, Integer trackIndex) {
        // An explicit intent naming the service's own class, so subclasses receive their own
        // actions.
        Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Every call uses start id 1.
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs what is already due without moving the clock, so an action that only posts
        // its work has finished before the test asserts.
        idle(0);
    }

    private static void idle(long milliseconds) {
        // Moves the paused looper's clock and runs every task that falls due, which is how
        // playback time passes in these tests.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /** The given extra of each broadcast sent with that name, oldest first. */
    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : app.getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                // String.valueOf turns numbers into text, so a seek position reads "2000", and a
                // missing extra reads "null".
                values.add(String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private String currentUri() {
        return service.getCurrentItem().uri;
    }

    /**
     * Playing track 1 broadcasts Preparing then Playing and posts a notification; stop broadcasts
     * Stopped, clears the now-playing text and removes the notification.
     */
    @Test
    public void bindAndPlayTrack() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        bind(controller, "tone_a.wav", "tone_c.wav");
        assertSame(controller.get(), service);
        send(service.getPlayAction(), 1);

        assertEquals(List.of("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Track 1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying());
        assertEquals("tone_c.wav", currentUri());
        assertEquals("Track 1", service.getNowPlayingText());
        // 3000 comes from the default media info set up in setUp.
        assertEquals(3000, service.getDuration());
        idle(1000);
        // One second of looper time moves the position by exactly 1000 ms.
        assertEquals(1000, service.getCurrentPosition());
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Track 1 (playing)", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        send(service.getStopAction(), null);
        assertEquals(List.of("Preparing", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        assertEquals(List.of("Track 1", ""), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    /**
     * Pause and resume, then next and previous at both ends of the list, with repeat on and off
     * and with shuffle.
     */
    @Test
    public void pausePlayNextPreviousAtTheEnds() {
        bind(Robolectric.buildService(AudioService.class), "tone_a.wav", "tone_c.wav", "tone_e.wav");
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), null);
        idle(500);
        // Paused straight after starting, so the 500 ms that pass do not move the position from 0.
        assertEquals(0, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        // Resuming does not prepare again: only one Preparing appears.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));

        send(service.getPreviousAction(), null);
        // Previous on the first track with repeat off stays on it.
        assertEquals("tone_a.wav", currentUri());
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), null);
        // Next on the last track with repeat off stays on it.
        assertEquals("tone_e.wav", currentUri());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), null);
        // With ALL_TRACKS, next wraps from the last track to the first and previous wraps back.
        assertEquals("tone_a.wav", currentUri());
        send(service.getPreviousAction(), null);
        assertEquals("tone_e.wav", currentUri());

        // Shuffled, three steps visit every track once.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service.getNextAction(), null);
            visited.add(currentUri());
        }
        assertTrue(visited.containsAll(List.of("tone_a.wav", "tone_c.wav", "tone_e.wav")));
        assertTrue(service.isPlaying());
    }

    /**
     * A seek on a file broadcasts its position; a seek on a live stream is ignored and broadcasts
     * nothing.
     */
    @Test
    public void seekToBroadcastsPositionExceptOnStreams() {
        bind(Robolectric.buildService(AudioService.class), "tone_a.wav", STREAM);
        send(service.getPlayAction(), 0);
        service.seekTo(2000);
        idle(0);
        assertEquals(List.of("2000"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(2000, service.getCurrentPosition());

        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        service.seekTo(1000);
        // Still one broadcast, so the 1000 ms seek on the stream was dropped.
        assertEquals(List.of("2000"), sent("POSITION_CHANGED", "SEEK_POSITION"));
    }

    /**
     * Each wait of 3100 ms runs past the end of a 3000 ms track; the repeat mode set before it
     * decides what plays next.
     */
    @Test
    public void endOfTrackAdvancesPerRepeatMode() {
        bind(Robolectric.buildService(AudioService.class), "tone_a.wav", "tone_c.wav");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(3100);
        // ONE_TRACK replays index 1 instead of moving on.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(3100);
        // ALL_TRACKS wraps from the last track, index 1, to the first.
        assertEquals("tone_a.wav", currentUri());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(3100);
        // With OFF, the first track ends and the second starts; when the second ends, the service
        // stops.
        assertEquals("tone_c.wav", currentUri());
        idle(3100);
        assertTrue(service.isStopped());
    }

    /**
     * A source that cannot be set fails four times, the first try and three retries, then
     * broadcasts one error and stops.
     */
    @Test
    public void failingTrackBroadcastsError() {
        bind(Robolectric.buildService(AudioService.class), BROKEN, BROKEN);
        send(service.getPlayAction(), 0);
        List<String> errors = sent("ERROR", "ERROR_MESSAGE");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("unreachable"));
        assertTrue(service.isStopped());

        // The next track gets its own retries: a first try and three more, as the first had.
        assertEquals(4, Collections.frequency(sent("STATE_CHANGED", "STATE"), "Preparing"));
        send(service.getNextAction(), null);
        // Next moves to the second BROKEN entry, whose four attempts raise the Preparing count
        // from 4 to 8.
        assertEquals(8, Collections.frequency(sent("STATE_CHANGED", "STATE"), "Preparing"));
        assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
    }

    /**
     * A player error within the limit is retried and the count resets once playing resumes; with
     * the count at 3 the next error is not retried.
     */
    @Test
    public void errorsAreRetriedUntilTheLimit() {
        bind(Robolectric.buildService(AudioService.class), "tone_a.wav");
        send(service.getPlayAction(), 0);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // The count rises as soon as the error arrives; the retry itself runs only when the looper
        // idles.
        assertEquals(1, service.retryCount);
        idle(0);
        assertTrue(service.isPlaying());
        assertEquals(0, service.retryCount);

        // Setting the count by hand reaches the limit without three real failures.
        service.retryCount = 3;
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, sent("ERROR", "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void focusLossAndGain() {
        // Both services duck, and come back to full volume on gain.
        AudioManager.OnAudioFocusChangeListener focus = null;
        // After this loop, focus and service belong to the AudioService bound last, and the checks
        // below use them.
        for (Class<? extends AudioService> kind : List.of(SoundboardService.class, AudioService.class)) {
            bind(Robolectric.buildService(kind), "tone_a.wav");
            send(service.getPlayAction(), 0);
            AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
            focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            // Ducking sets the left volume to exactly 0.2 and gain brings it back to 1.
            assertEquals(0.2f, lastPlayer.getLeftVolume(), 0f);
            focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals(1f, lastPlayer.getLeftVolume(), 0f);
        }

        // A transient loss resumes on gain, unless auto-resume was cleared meanwhile.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // A permanent loss stays paused.
        send(service.getPlayAction(), 0);
        // A permanent loss pauses, and a later gain does not resume.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    /**
     * SoundboardService answers its eight actions under P + "soundboard.action.".
     */
    @Test
    public void soundboardAnswersItsEightActions() {
        bind(Robolectric.buildService(SoundboardService.class), "tone_a.wav", "tone_c.wav");
        String a = P + "soundboard.action.";
        send(a + "PLAY", 0);
        send(a + "PAUSE", null);
        send(a + "PLAY_IF_PAUSED", null);
        send(a + "PAUSE_IF_PLAYING", null);
        // The second PAUSE_IF_PLAYING finds the player already paused and adds no state change.
        send(a + "PAUSE_IF_PLAYING", null);
        send(a + "PLAY_IF_PAUSED", null);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));
        send(a + "SKIP", null);
        assertEquals("tone_c.wav", currentUri());
        idle(1000);
        // After one second of play, REWIND seeks to 0 and broadcasts that position.
        send(a + "REWIND", null);
        assertEquals(List.of("0"), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(0, service.getCurrentPosition());

        // The URL action carries its source as the intent's data URI and plays it directly; the
        // now-playing text is then the URL itself.
        service.onStartCommand(new Intent(a + "URL", Uri.parse(STREAM), service, SoundboardService.class), 0, 2);
        idle(0);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(STREAM, service.getNowPlayingText());
        send(a + "STOP", null);
        assertTrue(service.isStopped());
    }
}
