/*
 * A playback service built on AudioService and driven by intents that carry one of its soundboard
 * action strings, which onStartCommand routes to the matching playback call. The get*Action
 * overrides return those same strings. Most of the base-class hooks are left empty. The service's
 * own behaviour is limited to three things: marking playback as Playing once the player is
 * prepared, rewinding when play arrives during playback, and asking for audio focus again in
 * restoreState. Binding returns a ServiceBinder that wraps this service.
 */
package com.valmetro.edsheeransongstophits;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs once the MediaPlayer has finished preparing, so only at this point does the state
        // become Playing and the notification switch to the title plus the localized playing
        // label.
        setState(State.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed below, does nothing apart from the return value.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                startPlayback(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pausePlayback(true);
            }  else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                startUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it, unless
        // new intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onServiceStop() {

    }

    @Override
    protected final void onServiceStart() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onTrackTime(String name, long milliseconds) {

    }

    @Override
    protected final void onSourceChanged(String newSource) {

    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getSinkType() {
        return 2;
    }

    @Override
    final void restoreState() {
        // Asks for focus only when it isn't already held and a requester exists. focusState
        // changes only if the request is granted, so a refused request leaves it unfocused for a
        // later call.
        if (focusState != FocusState.Focused && focusRequester != null && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // The rewind is skipped when the engine doesn't report SEEK_TO, or when nothing is
        // playing.
        if (playbackState == State.Playing && player != null && player.supports(PlaybackEngine.Capability.SEEK_TO)) {
            // force a rewind when calling play while already playing
            player.seekTo(0);
        }
        // The base class's normal start runs in every case, after any rewind.
        super.startPlayback(intent);
    }

    @Override
    protected final void onFocusLost() {

    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getNextAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Incoming intents must use exactly these strings, or onStartCommand ignores them.
     */
    private static final String ACTION_PLAY = "com.valmetro.edsheeransongstophits.soundboard.action.PLAY";
    private static final String ACTION_PAUSE = "com.valmetro.edsheeransongstophits.soundboard.action.PAUSE";
    private static final String ACTION_STOP = "com.valmetro.edsheeransongstophits.soundboard.action.STOP";
    private static final String ACTION_SKIP = "com.valmetro.edsheeransongstophits.soundboard.action.SKIP";
    private static final String ACTION_REWIND = "com.valmetro.edsheeransongstophits.soundboard.action.REWIND";
    private static final String ACTION_URL = "com.valmetro.edsheeransongstophits.soundboard.action.URL";
    private static final String ACTION_PAUSE_IF_PLAYING = "com.valmetro.edsheeransongstophits.soundboard.action.PAUSE_IF_PLAYING";
    private static final String ACTION_PLAY_IF_PAUSED = "com.valmetro.edsheeransongstophits.soundboard.action.PLAY_IF_PAUSED";
}
