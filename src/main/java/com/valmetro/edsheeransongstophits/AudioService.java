/*
 * Commands arrive as start intents, whose actions onStartCommand maps to playback methods, while
 * bound clients use the public getters and setters. Each track goes through open(), which releases
 * the old PlaybackEngine, broadcasts the new state and text, and prepares a fresh MediaPlayer. The
 * engine calls back into onPrepared, onTrackCompleted and onPlaybackError, and FocusRequester
 * feeds focus changes into onFocusChange. playbackState decides what each call may do: pausing
 * needs Playing, resuming needs Paused, and position or duration need Playing or Paused with an
 * engine. The empty protected hooks let subclasses observe start, stop, pauses, source changes,
 * focus loss and elapsed time.
 */
package com.valmetro.edsheeransongstophits;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist (assets, remote files and live streams) with a MediaPlayer, keeps
 * audio focus and a now-playing notification, and broadcasts its state to the activities.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * Preparing lasts from open() until the engine's onPrepared. Stopped follows stop(), including
     * after the last failed retry.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    /**
     * CanDuck means the volume is lowered to DUCK_VOLUME instead of playback being paused.
     */
    enum FocusState { NoFocus, CanDuck, Focused }

    private static final String PREFIX = "com.valmetro.edsheeransongstophits.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;
    private static final int MAX_RETRIES = 3;
    /**
     * Volume factor from 0 to 1, applied to both channels while ducking.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * setState mirrors this into the playlist, so both always change together.
     */
    State playbackState = State.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusRequester focusRequester;
    PlaybackEngine player;
    /** Failed attempts at the current track; playback gives up after MAX_RETRIES. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * source, assetSource and title describe the track open() prepared last, so retries and rewind
     * can reopen it without the playlist.
     */
    private String source;
    private boolean assetSource;
    private String title = "";
    private String nowPlayingText = "";
    private String notificationText = "";
    /**
     * Set by a transient focus loss while playing and consumed by the next focus gain to resume.
     */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusRequester = new FocusRequester(this);
        // Notification channels exist only from Android O; on older versions the builder does not
        // use the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        onServiceStart();
    }

    @Override
    public void onDestroy() {
        // The engine is released first, while onTrackTime can still read the position; focus and
        // the foreground notification are dropped after that.
        releasePlayer();
        focusRequester.abandonFocus();
        stopForeground(true);
        onServiceStop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pausePlayback(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // If the system kills the service, it is not restarted with a null intent; playback
        // resumes only on the next command.
        return START_NOT_STICKY;
    }

    /** Called once the engine has started playing, after preparing or resuming. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // This is the only place that sets Playing, so a resume through player.start() relies on
        // it as well.
        setState(State.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    protected void onServiceStart() {
    }

    protected void onServiceStop() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onTrackTime(String name, long milliseconds) {
    }

    protected void onSourceChanged(String newSource) {
    }

    protected void onFocusLost() {
    }

    int getSourceType() {
        // Sent as PLAYER_TYPE with every state broadcast; this base always reports 0.
        return 0;
    }

    int getSinkType() {
        return 0;
    }

    void restoreState() {
        // Focus is requested only when it is not already held. A denied request leaves focusState
        // unchanged, and the caller goes on to play anyway.
        if (focusState != FocusState.Focused && focusRequester != null && focusRequester.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
        if (player != null) {
            // Undoes any ducking before the next track or resume.
            player.setVolume(1f);
        }
    }

    /** Plays the playlist's track at TRACK_INDEX (default: the current one); resumes it if paused. */
    void startPlayback(Intent intent) {
        restoreState();
        AudioItem item = null;
        if (playlist != null) {
            // Without TRACK_INDEX the current index is used. An index for which getItem returns
            // null leaves the item null and the index untouched.
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
            item = playlist.getItem(index);
            if (item != null) {
                playlist.setCurrentIndex(index);
            }
        }
        // A paused player continues from its position when no track was picked or the picked one
        // is the loaded track; any other track opens from the start. Example: paused on item 2, a
        // PLAY with TRACK_INDEX 2 resumes, while a PLAY with 3 opens track 3.
        if (playbackState == State.Paused && (item == null || AudioItem.areSameTrack(item, currentItem))) {
            player.start();
        } else if (item != null) {
            play(item);
        }
    }

    void startUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            restoreState();
            retryCount = 0;
            // A null currentItem marks a stream outside the playlist, so its completion stops
            // playback instead of advancing.
            currentItem = null;
            // The URL doubles as the title shown.
            open(url, false, url);
        }
    }

    /** Pauses playback; true also cancels a pending auto-resume. */
    void pausePlayback(boolean clearAutoResume) {
        if (clearAutoResume) {
            autoResume = false;
        }
        // Only a playing player is paused. During Preparing the call does nothing, so the track
        // still starts once it is prepared.
        if (playbackState == State.Playing) {
            player.pause();
            setState(State.Paused);
            setNotificationText(getTitle());
            updateNotification();
            onPlaybackPaused();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == State.Playing) {
            // Keeps autoResume, unlike the PAUSE command.
            pausePlayback(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == State.Paused) {
            startPlayback(intent);
        }
    }

    void skip() {
        if (playlist != null) {
            // The playlist picks the next index, and playCurrent stops playback when that index
            // yields no item.
            playlist.next(Playlist.AdvanceType.MANUAL);
            playCurrent();
        }
    }

    void previous() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    void rewind() {
        // Seekable media restarts in place. A live stream or a track still preparing is reopened
        // from its source instead.
        if (player != null && player.supports(PlaybackEngine.Capability.SEEK_TO)) {
            seekTo(0);
        } else if (source != null) {
            open(source, assetSource, title);
        }
    }

    void stop() {
        releasePlayer();
        setState(State.Stopped);
        setNowPlayingText("");
        // Focus is given up on every stop, so the next play has to request it again in
        // restoreState.
        focusRequester.abandonFocus();
        focusState = FocusState.NoFocus;
    }

    void setState(State state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Every call is broadcast with the state's name and the source type, even when the state
        // does not change.
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", state.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getSourceType());
        sendBroadcast(intent);
        if (state == State.Stopped) {
            // Only a stop takes the service out of the foreground and removes the notification.
            stopForeground(true);
        }
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    void updateNotification() {
        // Each call replaces the notification with the current notificationText and keeps the
        // service in the foreground, so callers set the text first.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .build());
    }

    String getTitle() {
        return title;
    }

    public State getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == State.Playing;
    }

    public boolean isPaused() {
        return playbackState == State.Paused;
    }

    public boolean isStopped() {
        return playbackState == State.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == State.Preparing;
    }

    public boolean isMediaLoaded() {
        // Preparing does not count, so duration and position read -1 until the track has started.
        return player != null && (playbackState == State.Playing || playbackState == State.Paused);
    }

    public boolean isStreaming() {
        // Any non-asset source counts, remote files as well as live streams.
        return player != null && !assetSource;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Replaces the list only; playback goes on until a command arrives. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        return isMediaLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isMediaLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int milliseconds) {
        if (player != null && player.supports(PlaybackEngine.Capability.SEEK_TO)) {
            player.seekTo(milliseconds);
            // The broadcast carries the requested position, not one read back from the player.
            sendBroadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", milliseconds));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist, the mode is dropped and getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    private void playCurrent() {
        // When the playlist returns no item at its current index, playback stops.
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        if (item != null) {
            play(item);
        } else {
            stop();
        }
    }

    private void play(AudioItem item) {
        retryCount = 0;
        currentItem = item;
        // Asset uris are relative to the playlist folder, and other uris are used as they are.
        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
        open(item.isAsset() ? playlist.folder + "/" + item.uri : item.uri, item.isAsset(), item.title);
    }

    /** Replaces the engine with one preparing the asset path or URL; it starts once prepared. */
    private void open(String uri, boolean asset, String trackTitle) {
        // The old engine goes first, which reports its elapsed time through onTrackTime under the
        // old title, before source and title are overwritten.
        releasePlayer();
        source = uri;
        assetSource = asset;
        title = trackTitle;
        // Listeners learn of the new track in this order: the Preparing state, the now-playing
        // text, then TRACK_CHANGED.
        setState(State.Preparing);
        setNowPlayingText(trackTitle);
        sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        onSourceChanged(uri);
        player = new PlaybackEngine(this);
        try {
            if (asset) {
                AssetFileDescriptor descriptor = getAssets().openFd(uri);
                player.setDataSource(descriptor);
                descriptor.close();
            } else {
                player.setDataSource(uri);
            }
            // Returns at once; the engine's onPrepared starts playback later, and a failure
            // arrives through onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open counts as a playback error and takes the same retry path.
            onPlaybackError(e.toString());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            if (isMediaLoaded()) {
                // Elapsed time is reported only for a track that had started; a track still
                // preparing reports nothing.
                onTrackTime(getTitle(), player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        sendBroadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    private void onTrackCompleted() {
        if (playlist == null || currentItem == null) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            playCurrent();
        }
    }

    /** Tries the track again until MAX_RETRIES, then stops and broadcasts the error. */
    private void onPlaybackError(String message) {
        // Example: with MAX_RETRIES at 3 and retryCount reset to 0 by play(), a source that keeps
        // failing is opened four times in all before stop(). A successful prepare resets the count
        // in PlaybackEngine.onPrepared.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            open(source, assetSource, title);
        } else {
            stop();
            // stop() runs first, so listeners see Stopped before the error.
            sendBroadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", title + ": " + message));
        }
    }

    private void onFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                focusState = FocusState.NoFocus;
                // A permanent loss pauses and drops any pending auto-resume, and focus is not
                // requested again until the next play.
                pausePlayback(true);
                onFocusLost();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusState = FocusState.NoFocus;
                // Marks a resume only if it was playing or a resume was already pending, then
                // pauses without clearing that mark.
                autoResume = autoResume || playbackState == State.Playing;
                pausePlayback(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = FocusState.CanDuck;
                if (player != null) {
                    player.setVolume(DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.Focused;
                // Back to full volume here: a subclass's restoreState() may only request focus.
                if (player != null) {
                    player.setVolume(1f);
                }
                // Resuming goes through player.start(), which calls onPrepared and so sets Playing
                // and refreshes the notification.
                if (autoResume && playbackState == State.Paused) {
                    autoResume = false;
                    player.start();
                }
                break;
            default:
                break;
        }
    }

    /** Requests and abandons audio focus for the service, and hands it the focus changes. */
    static class FocusRequester implements AudioManager.OnAudioFocusChangeListener {
        private final AudioService service;
        private final AudioManager audioManager;

        FocusRequester(AudioService service) {
            this.service = service;
            audioManager = (AudioManager) service.getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(int streamType) {
            // Requests long-term GAIN focus; the result is true only when the system grants it at
            // once.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Forwards every change to the service, which owns the focus state.
            service.onFocusChange(focusChange);
        }
    }

    /**
     * One MediaPlayer for one data source. It starts playing as soon as it is prepared and then
     * tells the service through onPrepared; completion and errors go back to the service too.
     */
    static class PlaybackEngine implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        enum Capability { SEEK_TO }

        private final AudioService service;
        /**
         * Each engine owns one MediaPlayer for its whole life; after release() the service drops
         * the engine and builds a new one for the next source.
         */
        private final MediaPlayer mediaPlayer = new MediaPlayer();

        PlaybackEngine(AudioService service) {
            this.service = service;
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }

        /** Live streams report no duration (-1), so they cannot seek. */
        boolean supports(Capability capability) {
            // Also false while preparing or with no track loaded, because isMediaLoaded is checked
            // first.
            return capability == Capability.SEEK_TO && service.isMediaLoaded() && mediaPlayer.getDuration() > 0;
        }

        void setDataSource(AssetFileDescriptor descriptor) throws IOException {
            mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }

        void setDataSource(String url) throws IOException {
            mediaPlayer.setDataSource(url);
        }

        void prepareAsync() {
            mediaPlayer.prepareAsync();
        }

        void start() {
            mediaPlayer.start();
            // Reports to the service after every start, both the first one after prepare and each
            // resume.
            service.onPrepared(mediaPlayer);
        }

        void pause() {
            mediaPlayer.pause();
        }

        void seekTo(int milliseconds) {
            mediaPlayer.seekTo(milliseconds);
        }

        void setVolume(float volume) {
            mediaPlayer.setVolume(volume, volume);
        }

        int getDuration() {
            return mediaPlayer.getDuration();
        }

        int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        void release() {
            mediaPlayer.release();
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A successful prepare clears the retry count, so a later error on this track gets the
            // full set of retries again.
            service.retryCount = 0;
            start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The end of a track advances the playlist, or stops when there is no playlist or the
            // track came from startUrl.
            service.onTrackCompleted();
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            service.onPlaybackError("MediaPlayer error " + what + " (" + extra + ")");
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
