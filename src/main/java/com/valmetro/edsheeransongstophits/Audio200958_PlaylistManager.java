/*
 * Runs playlist jobs from queued intents: it loads a playlist file with an age limit, saves the
 * current playlist, or expands it with tracks taken from string-array resources. Each job stores
 * its result in the static currentPlaylist and reports the outcome in a broadcast. Every status
 * change is written both to a volatile field and to SharedPreferences, so other components can
 * query it through the static is* helpers. A cancel intent is handled on arrival in
 * onStartCommand. It raises a flag and stops the running loader or expander, and the job in
 * progress checks both before it reports.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued intent to onHandleIntent on one worker thread, one at a time,
 * while onStartCommand and onDestroy run on the main thread. That is why the shared state fields
 * below are volatile.
 */
public class Audio200958_PlaylistManager extends IntentService {

    // Playlist the manager has loaded, expanded or been given
    private static Playlist currentPlaylist;

    // Intent actions PLAYLIST_MANAGER may receive
    private static final String ACTION_LOAD =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.action.CANCEL";

    // Possible extras with intents
    public static final String EXTRA_FILENAME =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valmetro.edsheeransongstophits.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions sent out
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            "com.valmetro.edsheeransongstophits.Audio200958.PlaylistManager.broadcast.ERROR";

    // Service state
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, and kept in a field so that onStartCommand and onDestroy can
     * set its stopReason while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand. Once set, every later LOAD or EXPAND handled by
     * this same service instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio200958_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio200958_PlaylistManager");
    }

    /**
     * Get the current playlist.
     *
     * @return Previously loaded, expanded or set playlist, else null
     */
    static Playlist getCurrentPlaylist() {
        // Static, so activities in the same process can read it without binding, and it outlives
        // individual service instances.
        return currentPlaylist;
    }

    /**
     * Reads the same preferences file and "STATUS" key that setStatus writes. It returns UNKNOWN
     * when the key is absent. Preferences persist, so this is the last status written by any
     * instance, even one from an earlier run.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.valmetro.edsheeransongstophits." +
                        "Audio200958.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            storedStatus = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Set a playlist as the current one, so it does not need to be loaded
     * from storage.
     *
     * @param playlist The playlist to use/set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.SAVING ||
                storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so this returns true for either of the two states.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus storedStatus = getStoredStatus(context);
        return storedStatus == PlaylistStatus.LOADING ||
                storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a built playlist only when the read finished, was not cancelled, is valid and is
     * young enough, and then sets FRESH. Otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING. For a cancelled or invalid read it sets nothing, so the caller's LOADING
     * status stays.
     */
    private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {

        Playlist pl = null;
        playlistLoader = new Playlist.PlaylistLoader();

        // Read the playlist file; it is only used if it is not older than
        // maxAgeMillisecs (a value of 0 or less disables the age check).
        if (playlistLoader != null) {
            try {
                // The time is taken before the read. For example, with the 86,400,000 ms default,
                // a file saved 2 hours earlier gives deltaTime 7,200,000 and is FRESH. A savedAt
                // later than now gives a negative deltaTime and counts as STALE.
                long now = System.currentTimeMillis();
                playlistLoader.readFrom(Audio200958_PlaylistManager.this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isInvalid()) {
                    long deltaTime = now - playlistLoader.savedAt;
                    if (maxAgeMillisecs <= 0 ||
                            (deltaTime >= 0 && deltaTime <= maxAgeMillisecs)) {
                        pl = playlistLoader.buildPlaylist(Audio200958_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }

                }

            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return pl;
    }

    /**
     * Used both by ACTION_SAVE, with currentPlaylist, and after a successful expansion, with the
     * expanded playlist. A null or empty fileName fails here with ERROR_SAVING.
     */
    private void savePlaylistFile(Playlist playlist, String fileName) {

        // Nothing to save or no file name: report ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        // SAVING must be set before writing, because onDestroy reads status and leaves the loader
        // alone while a save is running.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.writeTo(Audio200958_PlaylistManager.this, fileName);
                // The SAVED broadcast carries only the file name. Listeners read the playlist
                // itself through getCurrentPlaylist.
                setStatus(PlaylistStatus.SAVED);
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intentBroadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }

        }

    }

    /**
     * Sets the field first, then persists the status with commit(). commit() writes synchronously,
     * so by the time this returns, getStoredStatus on any thread reports the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        // Save locally
        status = newStatus;

        // ALSO save into shared prefs so we can query status from outside this service.
        SharedPreferences prefs =
                getSharedPreferences("com.valmetro.edsheeransongstophits." +
                        "Audio200958.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus before this. A
     * null fileName or playlistId is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(BROADCAST_ERROR);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intentBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is destroyed. Stops a running loader unless a
     * playlist is being saved, and cancels a running expander.
     */
    @Override
    public void onDestroy() {

        // While saving, the loader is not stopped, so a write in progress is not interrupted by
        // the service shutting down.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier job. Marking the loader and calling cancel on
     * the expander lets that job see the cancel when it checks after its work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Capture cancel requests here, since onHandleIntent only runs the queued
        // intents one after another: flag the cancel, stop the loader and expander
        // and stop the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The super call queues every intent for onHandleIntent, including CANCEL, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so isLoading reports true as
                // soon as the job starts.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 hrs
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylistFile(fileName, maxAgeMillisecs);
                // Check whether the service, the loader or the expander was cancelled
                if (cancelRequested ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // A cancel outranks the load result: even a successfully read playlist is
                    // dropped, and currentPlaylist keeps its old value.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The playlist is non-null only on the FRESH path. Otherwise NOT_LOADED reports
                // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the read was invalid.
                if (playlist != null) {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only when a load succeeds.
                    currentPlaylist = playlist;
                    intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intentBroadcast);
                } else {
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentBroadcast.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intentBroadcast);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment. If nothing has been loaded,
                // expanded or set yet, the save fails with ERROR_SAVING.
                savePlaylistFile(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                // Expansion needs a base playlist from an earlier load, expansion or
                // setCurrentPlaylist call.
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so that the failure and cancel broadcasts below can
                // report which playlist they concern.
                String playlistId = basePlaylist.id;
                Playlist expandedPlaylist = null;
                // Each of the four ids must name a string-array resource. A missing extra defaults
                // to 0, which is not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty fileName turns off saving even when the extra asks for it. A null
                // fileName still passes through here, and savePlaylistFile then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = ("".equals(fileName) ?
                        false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checking the flag before building avoids reading the resources when a cancel has
                // already arrived.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is kept in a field so that onStartCommand or onDestroy can
                        // cancel it while addTracks is running.
                        playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from only the base's id and title. These lines
                            // copy the remaining metadata across, and the tracks come from the
                            // four resource arrays.
                            playlistExpander.description = basePlaylist.description;
                            playlistExpander.image = basePlaylist.image;
                            playlistExpander.creator = basePlaylist.creator;
                            playlistExpander.date = basePlaylist.date;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }

                // A cancelled expander outranks any result it returned, and currentPlaylist is
                // left unchanged in that case.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist becomes current before the EXPANDED broadcast is sent.
                    // Listeners therefore receive EXPANDED first and then SAVED or ERROR, and the
                    // status moves from EXPANDED to SAVING.
                    currentPlaylist = expandedPlaylist;
                    intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    sendBroadcast(intentBroadcast);
                    if (saveAfterExpanding) {
                        savePlaylistFile(expandedPlaylist, fileName);
                    }
                } else {
                    // Reached when getResources returned null or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
