/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a broadcast carrying the file path, playlist id or status name. A
 * playlist that loads or expands successfully becomes the static current playlist, which a later
 * expand or save intent works on, so callers normally load before expanding or saving. Every step
 * writes a PlaylistStatus to shared preferences, and the static helpers read it back, so other
 * components can poll progress without binding to the service. A cancel intent is handled on the
 * main thread in onStartCommand: it sets flags that the worker checks between steps.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio200848_PlaylistManager extends IntentService {

    /**
     * Preferences file and key holding the last PlaylistStatus name written by setStatus and
     * parsed by readStatus.
     */
    private static final String PREFS_NAME = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager";

    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * Intent extra keys. The four resource-id extras name string arrays used only by the expand
     * action; PARAM_FILENAME is read by load, expand and save and is echoed back in result
     * broadcasts.
     */
    public static final String PARAM_FILES_RES_ID = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILES_RES_ID";

    public static final String PARAM_TITLES_RES_ID = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.TITLES_RES_ID";

    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String PARAM_TRACK_TYPES_RES_ID = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PARAM_FILENAME = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME";

    public static final String PARAM_PLAYLIST_ID = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PARAM_MAX_AGE = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String PARAM_SAVE_AFTER_EXPAND = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String PARAM_STATUS = "com.valmetro.edsheeransongstophits.PlaylistManager.extra.STATUS";

    /**
     * Result broadcast actions, all sent with CATEGORY_DEFAULT; BROADCAST_ERROR carries the status
     * name under PARAM_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_ERROR = "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.broadcast.ERROR";


    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * in-memory value is what broadcastError and the not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields rather than locals so onDestroy and onStartCommand, on the main thread, can
     * cancel the job the worker is running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Shared across service instances and with callers through the static accessors; it is
     * replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a cancel intent and never cleared, so for the rest of this instance's life every
     * later queued load or expand reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws for a name that is
     * not a PlaylistStatus constant; here only setStatus writes this key.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFKEY_STATUS)) {
            retVal = PlaylistStatus.valueOf(prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio200848_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Private actions, so only intents built inside this class reach these branches.
     */
    private static final String ACTION_EXPAND =
            "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD =
            "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE =
            "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.valmetro.edsheeransongstophits.Audio200848.PlaylistManager.action.CANCEL";

    /**
     * The name is given to the worker thread that IntentService starts.
     */
    public Audio200848_PlaylistManager() {
        super("Audio200848_PlaylistManager");
    }

    /**
     * Returns a playlist only when the file reads cleanly and is young enough; otherwise it
     * returns null and leaves the reason in status (STALE, NOT_FOUND, ERROR_LOADING, or LOADING
     * when the loader reports cancelled or invalid).
     */
    private Playlist loadPlaylist(String filepath, long maxAgeMs) {
        long storedAt = -1;
        long ageMs = -1;

        Playlist playlist = null;

        // A fresh loader for every load, published through the field so a cancel arriving mid-read
        // can flag it.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND instead of ERROR_LOADING.
            try {
                // Taken before the read, so time spent reading does not count towards the file's
                // age.
                long currentTimeMs = System.currentTimeMillis();

                playlistStore.readFrom(this, filepath);

                if (playlistStore.isCancelled() || playlistStore.isInvalid()) {
                    // Cancelled or invalid: the status stays LOADING.
                } else {
                    storedAt = playlistStore.savedAt;
                    ageMs = currentTimeMs - storedAt;

                    // A max age of zero or less disables the age check. A negative age means the
                    // save time lies in the future and counts as stale. Example: maxAgeMs
                    // 86,400,000 and savedAt one hour ago gives ageMs 3,600,000, so the file is
                    // FRESH; savedAt 25 hours ago gives 90,000,000 and it is STALE.
                    if (maxAgeMs <= 0 || (ageMs >= 0 && ageMs <= maxAgeMs)) {
                        playlist = playlistStore.buildPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
            /* no saved playlist file */
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory status and persists it so readStatus in any component sees the same
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, newStatus.name());
                // commit writes synchronously before returning, which is acceptable here because
                // setStatus runs on the worker thread apart from no calls from the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Serialises the playlist through a new loader. A null playlist or a null or empty path fails
     * without touching storage and sends an error broadcast carrying the path.
     */
    private void savePlaylist(Playlist playlist, String filepath) {
        boolean errorSaving = false;
        if (playlist == null || filepath == null || "".equals(filepath)) {
            errorSaving = true;
        } else {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    playlistStore.writeTo(this, filepath);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PARAM_FILENAME, filepath);
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            }
        }

        // One exit for both the invalid-argument case and a failed write, so each sets
        // ERROR_SAVING before broadcasting, and the broadcast then reports that status.
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filepath, null);
        }
    }

    /**
     * The broadcast reports the current status field, so callers must call setStatus with the
     * error status first, as every caller here does.
     */
    private void broadcastError(String filepath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, status.name());

        if (filepath != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filepath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks read the persisted status rather than asking a running service, so they reflect
     * the last status written, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is saving is not flagged as cancelled, so a write already in progress is
     * allowed to finish; an expander is always cancelled if it is running or pending.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, so the load, expand and save branches never
     * overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so pollers see the job as started
                // even if the path turns out to be missing.
                setStatus(PlaylistStatus.LOADING);

                final String filepath = intent.getStringExtra(PARAM_FILENAME);

                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the caller sends
                // no max age.
                final long maxAgeMs =
                        intent.getLongExtra(PARAM_MAX_AGE, 24 * 60 * 60 * 1000L);

                if (filepath == null || "".equals(filepath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                } else {

                    Playlist playlist = loadPlaylist(filepath, maxAgeMs);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is discarded rather than published.
                    if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                            playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filepath, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Published before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(PARAM_FILENAME, filepath);

                        sendBroadcast(broadcastIntent);
                    } else {
                        // Sent for stale, missing, unreadable, cancelled-by-loader or invalid
                        // files; PARAM_STATUS tells the receiver which case applies.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, filepath);

                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the expansion works on one playlist even if the static
                // field is replaced meanwhile.
                Playlist currentPlaylist = Audio200848_PlaylistManager.currentPlaylist;

                Playlist expanded = null;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;

                    // A missing extra gives 0, which is not a valid resource id, so getStringArray
                    // below would throw Resources.NotFoundException; callers must send all four
                    // ids.
                    final int filesResId =
                            intent.getIntExtra(PARAM_FILES_RES_ID, 0);

                    final int titlesResId =
                            intent.getIntExtra(PARAM_TITLES_RES_ID, 0);

                    final int descrResId =
                            intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);

                    final int typesResId =
                            intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                    final String playlistFilepath =
                            intent.getStringExtra(PARAM_FILENAME);

                    // Saving is skipped for an empty path; a null path still follows the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(playlistFilepath) ? false :
                            intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPAND, false);

                    // A cancel that arrived before expansion starts ends here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander starts from the current playlist's id and title; the
                            // metadata fields copied below carry over the rest, and addTracks
                            // appends one track per entry of the four parallel arrays.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] types = resources.getStringArray(typesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.image = currentPlaylist.image;

                                playlistExpander.creator = currentPlaylist.creator;
                                playlistExpander.date = currentPlaylist.date;

                                expanded = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander wins over any partial result, and the current playlist
                    // is left unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the current one, so a later save intent
                        // writes the expanded version.
                        Audio200848_PlaylistManager.currentPlaylist = expanded;

                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expanded.id);

                        sendBroadcast(broadcastIntent);

                        // The save runs only after the expanded broadcast has gone out, so
                        // receivers hear about the expansion before the saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFilepath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no playlist has been loaded or set, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so even the invalid-argument
                // path is seen as a save attempt before it turns into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filepath = intent.getStringExtra(PARAM_FILENAME);

                savePlaylist(currentPlaylist, filepath);
            } else if (ACTION_CANCEL.equals(action)) {
                /* handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, which is why cancel is
     * acted on here rather than waiting behind the job it should stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag and the loader's stop reason are set first, so the worker sees the
                // cancellation at its next check.
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any expander still running or
                // pending.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still passed to IntentService, which queues it; the
        // cancel branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
