/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and keeps the
 * current playlist in a static field that other components read and replace through getPlaylist
 * and setPlaylist. Each step records a status in a volatile field and in SharedPreferences, so
 * readStatus and the is…() helpers can query progress without binding. Outcomes go out as
 * broadcasts: loaded, not loaded, expanded, saved, or error carrying the status name. Expanding
 * uses whatever playlist is already held, so a load or setPlaylist must come first. A CANCEL
 * intent is handled in onStartCommand on the main thread while a job may be running, which is why
 * the shared fields are volatile.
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

public class Audio200831_PlaylistManager extends IntentService {

	/**
	 * Hold the most recent expander and loader so that onStartCommand and onDestroy can stop them
	 * from outside the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent in onStartCommand and checked by the load and expand paths after
	 * their blocking work.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends it as the reason for the
	 * failure.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio200831_PlaylistManager() {
		super("Audio200831_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null unless the file is read, is neither cancelled nor invalid, and is fresh enough.
	 * Example: maxAgeMillis 86,400,000 (one day) and a file saved two days ago give ageMillis
	 * 172,800,000, so the status becomes STALE and null is returned. A negative age also counts as
	 * stale, and a maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return loadedPlaylist;
		try {
			// Taken before readFrom() so the time spent reading does not count toward the file's age.
			final long nowMillis = System.currentTimeMillis();
			loader.readFrom(Audio200831_PlaylistManager.this, filename);
			// This return leaves the status at LOADING; the caller then tells a cancel apart from
			// an invalid file.
			if (loader.isCancelled() || loader.isInvalid())
				return loadedPlaylist;
			final long ageMillis = nowMillis - loader.savedAt;
			if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				loadedPlaylist = loader.buildPlaylist(Audio200831_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the persisted value, so the result reflects the last setStatus from any instance, or
	 * UNKNOWN if none was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and falls through to the
	 * ERROR_SAVING path below; a successful write returns early so that path is not reached.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			try {
				loader.writeTo(Audio200831_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(Extras.FILENAME, filename);
				sendBroadcast(notifyIntent);
				return;
			} catch (IOException e) {
				// fall out to broadcastError
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when writeTo throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus right after this sees the new value; blocking
	 * is acceptable because callers run on the worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if ((prefs != null) && ((editor = prefs.edit()) != null)) {
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}

	/**
	 * Sends the current status name, so callers set the failure status first, as each call site
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		this.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is doing the write, so it is not stopped; any pending or running
		// load and expand are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day when the sender gives no maximum age.
				final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation, from a CANCEL intent or from the loader or expander, takes
					// precedence over whatever loadPlaylist returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(Extras.FILENAME, filename);
						// Assigned before broadcasting so receivers that call getPlaylist already
						// see the new playlist.
						Audio200831_PlaylistManager.loadedPlaylist = loadedPlaylist;
						sendBroadcast(notifyIntent);
					} else {
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the file was read but found invalid.
						notifyIntent.putExtra(Extras.STATUS, status.name());
						notifyIntent.putExtra(Extras.FILENAME, filename);
						sendBroadcast(notifyIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist; nothing is loaded here.
				Playlist playlistToExpand = loadedPlaylist;
				Playlist expandedPlaylist;
				if (playlistToExpand == null) {
					expandedPlaylist = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlistToExpand.id;
					// Each id defaults to 0, so senders must supply all four array resources for
					// getStringArray to succeed.
					final int pathsResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
					final int labelsResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Extras.FILENAME);
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before expansion started ends the job without building
					// anything.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand == null) {
						expandedPlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander == null) {
								expandedPlaylist = null;
							} else {
								String[] paths = resources.getStringArray(pathsResId);
								String[] labels = resources.getStringArray(labelsResId);
								String[] descs = resources.getStringArray(descsResId);
								String[] types = resources.getStringArray(typesResId);
								expander.creator = playlistToExpand.creator;
								expander.date = playlistToExpand.date;
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								// The four arrays are passed as given, along with creator, date,
								// description and image copied from the source playlist.
								expandedPlaylist = expander.addTracks(paths, labels, descs, types).build();
							}
						}
					}
					// A cancel during addTracks or build wins over any playlist that was built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
						// The expanded playlist replaces the static one before the broadcast, and
						// any save follows, moving the status from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING.
						Audio200831_PlaylistManager.loadedPlaylist = expandedPlaylist;
						sendBroadcast(notifyIntent);
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and decides the final status itself.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(Extras.FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL can stop the job
		// onHandleIntent is running now; stopSelf then leads to onDestroy. The CANCEL intent is
		// still queued and ignored by onHandleIntent.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.stopReason = Playlist.PlaylistLoader.LoaderStopReason.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Preferences file shared by readStatus and setStatus for the persisted status.
	 */
	private static final String PREFS_NAME =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager";

	private static final String ACTION_LOAD =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
			"com.valmetro.edsheeransongstophits.Audio200831.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extra keys; they use a different prefix from the action names, so senders must use
	 * these exact strings.
	 */
	private static class Extras {

		private static final String FILENAME = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILENAME";
		private static final String FILES_RES_ID = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.FILES_RES_ID";
		private static final String TITLES_RES_ID = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.TITLES_RES_ID";
		private static final String DESCRIPTIONS_RES_ID = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		private static final String TRACK_TYPES_RES_ID = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		private static final String STATUS = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.STATUS";
		private static final String PLAYLIST_ID = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.PLAYLIST_ID";
		private static final String SAVE_AFTER_EXPANDING = 
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		private static final String MAX_AGE_MILLISECS =
				"com.valmetro.edsheeransongstophits.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
}
