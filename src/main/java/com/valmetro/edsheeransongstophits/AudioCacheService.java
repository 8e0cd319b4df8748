/*
 * Tracks cached audio files by URI in a map held in `cache`, and hands the real work to other
 * services, whose broadcasts it turns into its own AudioCache broadcasts. `download` either
 * reports a file already on disk or marks the item QUEUED, assigns it a path and starts
 * FileDownloader; FileDownloaderReceiver then maps the downloader's progress onto item statuses.
 * Each status change the map reports goes through the listener set in onCreate or after a load,
 * which broadcasts STATUS_CHANGE and then tells the outside listener. Saving and loading the whole
 * map go through AudioCacheSaver and AudioCacheLoader, with `savingFile`, `loadingFile` and
 * `pendingFile` tying each reply to its request and making a switch to another cache file save
 * first and load after.
 */
package com.valmetro.edsheeransongstophits;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves both as a started service driven by action intents and as a bound one, since onBind wraps
 * this instance in a ServiceBinder.
 */
public class AudioCacheService extends Service implements CacheJob {
    /**
     * Name of the file the current map was loaded from, set only when a load completes; empty
     * means none, which queueCache treats as nothing loaded yet and which makes the save in
     * onDestroy a no-op.
     */
    private String cacheFileName = "";
    /**
     * File to load once the save of the current map ends, whatever its outcome; empty means none
     * is waiting.
     */
    private String pendingFile = "";
    /**
     * Starts as a fresh map, is replaced wholesale by each loaded map, and is null after
     * onDestroy, which is why the delegating methods check it.
     */
    private CacheJob cache = new AudioCacheMap();
    /**
     * Outside listener, told of each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheJob.Listener listener;
    private final Handler handler = new Handler();
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * File a save is in flight for; the saver receiver ignores replies naming any other file, and
     * `saving` is true over the same span.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * File a load is in flight for, matched against the loader's replies the same way as
     * `savingFile`.
     */
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public final CacheItem getItem(String uri) {
        // Like the other CacheJob methods here, this delegates to the current map and falls back
        // to a neutral value (an empty item, empty string, false or NONE) once onDestroy has set
        // `cache` to null; the setters then do nothing.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final void setListener(CacheJob.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void setDownloaded(String uri, int downloaded) {
        if (cache != null)
            cache.setDownloaded(uri, downloaded);
    }

    @Override
    public final void setDownloadedWithStatus(String uri, int downloaded, CacheItem.Status status) {
        if (cache != null)
            cache.setDownloadedWithStatus(uri, downloaded, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.Status status) {
        if (cache != null)
            cache.setStatus(uri, status);
    }

    @Override
    public final void setCachePath(String uri, String cachePath) {
        if (cache != null)
            cache.setCachePath(uri, cachePath);
    }

    @Override
    public final void setCached(String uri, boolean cached) {
        if (cache != null)
            cache.setCached(uri, cached);
    }

    @Override
    public final void setPlaybackPosition(String uri, int position) {
        if (cache != null)
            cache.setPlaybackPosition(uri, position);
    }

    /**
     * Returns true when the file is reported as already cached or the download has been handed to
     * FileDownloader, and false for a null or empty URI, no map, or storage the policy says is
     * unavailable; true never means the download has finished.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // Reuse needs both the map's cached flag and a file on disk; if the map says cached but
        // the file is gone, control falls through to a fresh download to a newly made path.
        if (!overwrite) {
            if (cache.isCached(fromUri)) {
                String toPath = cache.getCachePath(fromUri);
                final File toFile = new File(toPath);
                if (toFile.exists()) {
                    // ALREADY_IN_CACHE carries the existing path and the caller's autoplay flag,
                    // so the caller hears about an existing file in the same way on every call.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent i = new Intent();
                    i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", fromUri);
                    i.putExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH", toPath);
                    i.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", autoPlay);
                    sendBroadcast(i);
                    return true;
                }
            }
        }
        // Checked only on the download path, since the already-cached path above returns before
        // it.
        if (!CachePolicy.isStorageAvailable())
            return false;
        // Marked QUEUED before the downloader starts; FileDownloaderReceiver moves it to
        // DOWNLOADING when the first progress broadcast arrives.
        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        final File cacheFolder = new File(cache.getCacheFolder());
        // Creates the folder if it is absent; the result is not checked, and mkdirs returns false
        // when the folder already exists.
        cacheFolder.mkdirs();
        // The new path is stored in the map and read back below, so the downloader writes to
        // exactly the path the map records.
        String toPath = cache.makeCachePath(fromUri);
        cache.setCachePath(fromUri, toPath);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", fromUri);
        i.putExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH", cache.getCachePath(fromUri));
        i.putExtra("com.valmetro.edsheeransongstophits.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", autoPlay);
        // With overwrite the cache check above is skipped and the downloader replaces a file
        // already there.
        i.putExtra("com.valmetro.edsheeransongstophits.extra.OVERWRITE", overwrite);
        // The downloader is told to reject a reply of type text/html even though the Accept header
        // asks for audio.
        ArrayList<String> badTypes = new ArrayList<String>();
        badTypes.add("text/html");
        i.putStringArrayListExtra("com.valmetro.edsheeransongstophits.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        // Returns at once; the outcome comes back only through the FileDownloader broadcasts
        // handled by FileDownloaderReceiver.
        startService(i);
        return true;
    }

    @Override
    public final boolean contains(String uri) {
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.Status getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getCachePath(String uri) {
        return cache != null ? cache.getCachePath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return cache != null ? cache.getFileName(uri) :  "";
    }

    @Override
    public final String makeCachePath(String uri) {
        return cache != null ? cache.makeCachePath(uri) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is swapped for a fresh map, so the listener
        // below is attached to a map this service owns.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Broadcasts first, then forwards, so other components hear of a change even when no
        // outside listener is set.
        cache.setListener(new CacheJob.Listener() {
            @Override
            public void onStatusChanged(String uri, CacheItem.Status status) {
                broadcastStatus(uri, status);
                if (listener != null)
                    listener.onStatusChanged(uri, status);
            }
        });
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // nulls the field, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Save and load state is reset only alongside a new registration, so no earlier
                // reply can match a stale file name.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets
     * only broadcasts from this app; older releases lack that flag and use the plain call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Receivers are dropped first, which clears `savingFile`, so the saveCache call below is not
     * blocked by an earlier save to the same name; its reply then reaches no receiver here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Runs before `cache` is nulled because saveCache returns early with no map; with no file
        // ever loaded, `cacheFileName` is empty and nothing is saved.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaching the listener means later changes on this map no longer broadcast from a
            // destroyed service.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Dispatches on the intent action; unknown actions are ignored, and START_NOT_STICKY means the
     * system does not restart the service after killing it unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE both fall back to the same default file name when the
            // extra is missing or empty.
            if (filename == null || filename.length() == 0)
                filename = "com.valmetro.edsheeransongstophits_cache.dat";
            saveCache(filename);
        } else if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.valmetro.edsheeransongstophits_cache.dat";
            loadCache(filename);
        } else if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
            // Missing extras default to false, so a bare DOWNLOAD reuses a cached file and does
            // not autoplay.
            boolean overwrite = intent.getBooleanExtra("com.valmetro.edsheeransongstophits.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoPlay);
        } else if (action.equals("com.valmetro.edsheeransongstophits.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
            deleteCache(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Allow rebinding clients to use onRebind()
    }

    /**
     * Switches the service to another cache file; filename must not be null. Example: with "a.dat"
     * loaded, queueCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat", and the saver's
     * reply for "a.dat" then loads "b.dat". With nothing loaded it loads at once, and naming the
     * current file clears any pending switch.
     */
    public final void queueCache(String filename) {
        if (filename.length() <= 0)
            return;
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(cacheFileName)) {
            pendingFile = filename;
            // If a save of this same file is already in flight, saveCache starts no second one,
            // and the pending load waits on that save's reply.
            saveCache(cacheFileName);
        } else {
            pendingFile = "";
        }
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL request sent to FileDownloader; its CANCELLED status
     * is set later, when the downloader broadcasts back.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0)
            return;
        CacheItem.Status status = cache.getStatus(uri);
        if (status == CacheItem.Status.QUEUED) {
            // queued downloads are left alone
        } else if (status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.valmetro.edsheeransongstophits.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false when there is nothing it can do (no map, empty URI, storage unavailable, item
     * not cached) and true otherwise; true means the item was handled or deletion started, and the
     * outcome then arrives as DELETED or ERROR.
     */
    public final boolean deleteCache(final String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !CachePolicy.isStorageAvailable())
            return false;
        if (!cache.isCached(uri))
            return false;
        final String toPath = cache.getCachePath(uri);
        // An item marked cached but with an empty path returns true and the map is left unchanged.
        if (toPath == null || toPath.length() <= 0)
            return true;
        final File toFile = new File(toPath);
        if (!toFile.exists()) {
			/* Not actually in cache even though the cache thinks it is. */
            cache.setCached(uri, false);
            cache.setStatus(uri, CacheItem.Status.READY);
            return true;
        }
        // The file is deleted off the calling thread. The callback goes through the service's own
        // setters, which do nothing once onDestroy has dropped the cache.
        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean deleted) {
                // On success the item goes back to not cached and READY and DELETED carries the
                // old path; on failure the map is left as it was and ERROR carries a message
                // formatted with the path.
                if (deleted) {
                    setCached(uri, false);
                    setStatus(uri, CacheItem.Status.READY);
                    broadcastDeleted(uri, toPath);
                } else {
                    String message = getString(R.string.unable_to_delete_file, toPath);
                    Intent intent = new Intent();
                    intent.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.ERROR");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.valmetro.edsheeransongstophits.extra.ERROR_MESSAGE", message);
                    intent.putExtra("com.valmetro.edsheeransongstophits.extra.FILE", uri);
                    sendBroadcast(intent);
                }
            }
        }).execute(new String[]{toPath});
        return true;
    }

    /**
     * Shared by the loader and saver receivers, so FILENAME names the cache file whose load or
     * save stopped.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.valmetro.edsheeransongstophits.extra.FILENAME", filename);
        sendBroadcast(i);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", fromUri);
        intent.putExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty string in the FILE extra.
     */
    final void broadcastError() {
        broadcastError("");
    }

    /**
     * The text goes in the FILE extra; the delete failure in deleteCache instead puts text in
     * ERROR_MESSAGE and the URI in FILE, so receivers of ERROR see both layouts.
     */
    void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valmetro.edsheeransongstophits.extra.FILE", message);
        sendBroadcast(intent);
    }

    /**
     * The status goes out by its enum name.
     */
    final void broadcastStatus(String uri, CacheItem.Status status) {
        // Sent from the map's listener, so it goes out for each change the map reports, including
        // ones made by the download receiver.
        Intent intent = new Intent();
        intent.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A receiver can turn the name back into a status with Status.valueOf.
        intent.putExtra("com.valmetro.edsheeransongstophits.extra.STATUS", status.name());
        intent.putExtra("com.valmetro.edsheeransongstophits.extra.FILE", uri);
        sendBroadcast(intent);
    }

    /**
     * Save the cache, if one is loaded, to the cache file specified.
     */
    private void saveCache(String filename) {
        // A request for the file already being saved is dropped; a request for another file starts
        // a new save and `savingFile` then follows only the newest. Example: with "a.dat" in
        // flight, saving "b.dat" sets savingFile to "b.dat", so the reply for "a.dat" is ignored.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(savingFile))
            return;
        Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        // The cast holds because every map assigned to `cache` here is an AudioCacheMap.
        i.putExtra("com.valmetro.edsheeransongstophits.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        i.putExtra("com.valmetro.edsheeransongstophits.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(i);
    }

    /**
     * Load the cache stored in the cache file specified unless that file
     * is already being loaded.
     */
    final void loadCache(String filename) {
        // After onDestroy `cache` is null, so no load starts once the service is gone.
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(loadingFile))
            return;
        Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        i.putExtra("com.valmetro.edsheeransongstophits.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(i);
        // Clearing the pending name here stops the saver receiver from starting the same load a
        // second time.
        if (filename.equals(pendingFile))
            pendingFile = "";
    }

    /**
     * Acts only on replies whose FILENAME matches `loadingFile`, so replies from an earlier,
     * superseded load change nothing.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // From here on the service saves back to this file, both in queueCache and in
                    // onDestroy.
                    cacheFileName = filename;
                    AudioCacheMap newCache = intent.getParcelableExtra("com.valmetro.edsheeransongstophits.extra.AUDIO_CACHE");
                    // The loaded map replaces the current one whole, and any unsaved changes in
                    // the old map are lost.
                    cache = newCache;
                    if (filename.equals(pendingFile))
                        pendingFile = "";
                    /* Subscribe to the status change listener. */
                    cache.setListener(new CacheJob.Listener() {
                        @Override
                        public void onStatusChanged(String uri, CacheItem.Status status) {
                            broadcastStatus(uri, status);
                            if (listener != null)
                                listener.onStatusChanged(uri, status);
                        }
                    });
                    /* Broadcast a message indicating that the cache is loaded. */
                    Intent i = new Intent();
                    i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valmetro.edsheeransongstophits.extra.FILENAME", filename);
                    sendBroadcast(i);
                    // The loading state is cleared only after the LOADED broadcast has gone out.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // A cancelled or failed load leaves the current map and `cacheFileName` as
                    // they were.
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every outcome for the matching file (saved, cancelled or error) ends the save and starts any
     * pending load, so a switch queued by queueCache goes ahead even when the save failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    Intent i = new Intent();
                    i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.valmetro.edsheeransongstophits.extra.FILENAME", filename);
                    sendBroadcast(i);
                    saving = false;
                    savingFile = "";
                    // The pending name is cleared after the load is started; loadCache has already
                    // cleared it when the names match.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }

    }

    /**
     * Maps downloader broadcasts onto item statuses for URIs the map holds and ignores all other
     * URIs: DOWNLOADING, then DOWNLOADED with the cached flag set, or CANCELLED, or ERROR with an
     * error broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        Intent i = new Intent();
                        i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", fromUri);
                        i.putExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH", toPath);
                        sendBroadcast(i);
                    }
                }
            }
            // A plain if rather than else if, but an action cannot equal two of these names, so
            // one branch at most runs.
            if ("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        String toPath = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH");
                        // Setting cached before the status means anything reacting to the
                        // DOWNLOADED status change already sees the item as cached.
                        cache.setCached(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag download() sent to the downloader comes back in its
                        // broadcast and is passed on.
                        boolean autoPlay = intent.getBooleanExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", false);
                        Intent i = new Intent();
                        i.setAction("com.valmetro.edsheeransongstophits.AudioCache.broadcast.DOWNLOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI", from);
                        i.putExtra("com.valmetro.edsheeransongstophits.extra.TO_PATH", toPath);
                        i.putExtra("com.valmetro.edsheeransongstophits.extra.AUTOPLAY", autoPlay);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        // Apart from the status change the map reports, a cancelled download sends
                        // no broadcast of its own.
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.valmetro.edsheeransongstophits.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (cache.contains(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.valmetro.edsheeransongstophits.extra.ERROR_MESSAGE");
                        // The downloader's message is passed on when present; otherwise the error
                        // goes out with an empty FILE extra.
                        if (message != null && message.length() > 0)
                            broadcastError(message);
                        else
                            broadcastError();
                    }
                }
            }
        }
    }
}
