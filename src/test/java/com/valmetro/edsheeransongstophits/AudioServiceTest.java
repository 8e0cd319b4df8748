package com.valmetro.edsheeransongstophits;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.valmetro.edsheeransongstophits.";
    private static final String STREAM = "http://127.0.0.1:8000/live";
    private static final String BROKEN = "http://127.0.0.1:8000/missing.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Assets are opened as file descriptors; every source not registered below lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        // A live stream has no duration; an event an hour in keeps the shadow from ending it at once.
        MediaInfo live = new MediaInfo(-1, 0);
        live.scheduleInfoAtOffset(3600000, MediaPlayer.MEDIA_INFO_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), live);
        ShadowMediaPlayer.addException(DataSource.toDataSource(BROKEN), new IOException("unreachable"));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
    }

    private static Playlist playlist(String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Track " + i;
            types[i] = files[i].startsWith("http") ? (files[i].equals(STREAM) ? "stream" : "url") : "asset";
        }
        return new Playlist.PlaylistExpander("Audio200848/test", "Test")
                .addTracks(files, titles, new String[files.length], types).build();
    }

    private <S extends AudioService> S bind(ServiceController<S> controller, Playlist list) {
        @SuppressWarnings("unchecked")
        S service = (S) ((ServiceBinder) controller.create().get()
                .onBind(new Intent(P + "audio.action.START").putExtra(P + "extra.PLAYER_TYPE", 0))).serviceReference.get();
        service.setPlaylist(list);
        return service;
    }

    private AudioService bound(String... files) {
        return bind(Robolectric.buildService(AudioService.class), playlist(files));
    }

    private static void send(AudioService service, String action, Integer trackIndex) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private List<String> broadcasts(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "broadcast." + name).equals(intent.getAction())) {
                values.add(String.valueOf(intent.getExtras() == null ? null : intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void bindAndPlayTrack() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, playlist("tone_a.wav", "tone_c.wav"));
        assertSame(controller.get(), service);
        send(service, service.getPlayAction(), 1);

        assertEquals(List.of("Track 1"), broadcasts("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(List.of("Preparing", "Playing"), broadcasts("STATE_CHANGED", "STATE"));
        assertTrue(service.isPlaying());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        assertEquals(3000, service.getDuration());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, service.getCurrentPosition());
        assertEquals("Track 1 (playing)", shadowOf(notifications().get(0)).getContentText());
    }

    @Test
    public void pauseResumeNextPreviousStop() {
        AudioService service = bound("tone_a.wav", "tone_c.wav", "tone_e.wav");
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), null);
        assertTrue(service.isPaused());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, service.getCurrentPosition());
        send(service, service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), broadcasts("STATE_CHANGED", "STATE"));

        send(service, service.getNextAction(), null);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        send(service, service.getPreviousAction(), null);
        send(service, service.getPreviousAction(), null);
        assertEquals("tone_a.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        send(service, service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertTrue(notifications().isEmpty());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void seekToBroadcastsPositionExceptOnStreams() {
        AudioService service = bound("tone_a.wav", STREAM);
        send(service, service.getPlayAction(), 0);
        service.seekTo(2000);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("2000"), broadcasts("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(2000, service.getCurrentPosition());

        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying() && service.isStreaming());
        shadowOf(app).clearBroadcastIntents();
        service.seekTo(2000);
        assertTrue(broadcasts("POSITION_CHANGED", "SEEK_POSITION").isEmpty());
    }

    @Test
    public void endOfTrackAdvancesPerRepeatMode() {
        AudioService service = bound("tone_a.wav", "tone_c.wav");
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service, service.getPlayAction(), 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("tone_a.wav", service.getCurrentItem().uri);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(service.isStopped());
    }

    @Test
    public void nextAndPreviousAtTheEnds() {
        AudioService service = bound("tone_a.wav", "tone_c.wav", "tone_e.wav");
        send(service, service.getPlayAction(), 2);
        send(service, service.getNextAction(), null);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getNextAction(), null);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        send(service, service.getPreviousAction(), null);
        assertEquals("tone_e.wav", service.getCurrentItem().uri);

        // Shuffled, three steps visit every track once before coming round.
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<String> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            send(service, service.getNextAction(), null);
            visited.add(service.getCurrentItem().uri);
        }
        assertTrue(visited.containsAll(List.of("tone_a.wav", "tone_c.wav", "tone_e.wav")));
    }

    @Test
    public void failingTrackBroadcastsError() {
        AudioService service = bound(BROKEN);
        send(service, service.getPlayAction(), 0);
        List<String> errors = broadcasts("ERROR", "ERROR_MESSAGE");
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).contains("unreachable"));
        assertTrue(service.isStopped());
    }

    @Test
    public void errorsAreRetriedUntilTheLimit() {
        AudioService service = bound("tone_a.wav");
        send(service, service.getPlayAction(), 0);
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, service.retryCount);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(0, service.retryCount);

        service.retryCount = 3;
        shadowOf(app).clearBroadcastIntents();
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(1, broadcasts("ERROR", "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
    }

    @Test
    public void focusLossAndGain() {
        AudioService service = bound("tone_a.wav");
        send(service, service.getPlayAction(), 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, lastPlayer.getLeftVolume(), 0f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, lastPlayer.getLeftVolume(), 0f);

        // A transient loss resumes on gain unless auto-resume was cleared meanwhile.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        // A permanent loss stays paused.
        send(service, service.getPlayAction(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
    }

    @Test
    public void soundboardAnswersItsEightActions() {
        SoundboardService service = bind(Robolectric.buildService(SoundboardService.class), playlist("tone_a.wav", "tone_c.wav"));
        String a = P + "soundboard.action.";
        send(service, a + "PLAY", 0);
        assertTrue(service.isPlaying());
        send(service, a + "PAUSE", null);
        assertTrue(service.isPaused());
        send(service, a + "PLAY_IF_PAUSED", null);
        assertTrue(service.isPlaying());
        send(service, a + "PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        send(service, a + "PLAY_IF_PAUSED", null);
        send(service, a + "SKIP", null);
        assertEquals("tone_c.wav", service.getCurrentItem().uri);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(app).clearBroadcastIntents();
        send(service, a + "REWIND", null);
        assertEquals(List.of("0"), broadcasts("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(0, service.getCurrentPosition());

        Intent url = new Intent(a + "URL", Uri.parse(STREAM), service, SoundboardService.class);
        service.onStartCommand(url, 0, 2);
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(STREAM, service.getNowPlayingText());
        send(service, a + "STOP", null);
        assertTrue(service.isStopped());
        assertFalse(service.isMediaLoaded());
    }
}
