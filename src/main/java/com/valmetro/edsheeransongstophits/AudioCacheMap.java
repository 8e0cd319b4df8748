/*
 * Keeps per-URI download state for the audio cache (status, cached flag, bytes downloaded,
 * playback position, file path) and serves it through the CacheJob interface. Setters go through
 * entry(). Getters go through getItem(), which answers unknown URIs with CacheItem.empty() without
 * storing anything, so reads never grow the map. Only setStatus notifies the listener.
 * writeToParcel and CREATOR use the same field order, and AudioCacheSaver and AudioCacheLoader
 * rely on that order to store the map in a file.
 */
package com.valmetro.edsheeransongstophits;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries by URI. Setting anything on a URI not yet in the map adds its entry. Only the
 * entries are parcelled, not the listener.
 */
public class AudioCacheMap implements CacheJob, Parcelable {
    /**
     * Shared by every caller, so anything set on it is seen by all of them.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheJob.Listener listener;

    public AudioCacheMap() {
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown URIs read as the empty item, so contains() is the way to tell a missing entry
        // from a blank one.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        // Built on each call from the external storage root; nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.valmetro.edsheeransongstophits/cache").getPath();
    }

    @Override
    public void setListener(CacheJob.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setDownloaded(String uri, int downloaded) {
        entry(uri).downloadedSize = downloaded;
    }

    @Override
    public void setDownloadedWithStatus(String uri, int downloaded, CacheItem.Status status) {
        // The size is set before the status, so a listener hearing the status change can already
        // read the new size.
        setDownloaded(uri, downloaded);
        setStatus(uri, status);
    }

    /**
     * The listener hears only real changes.
     */
    @Override
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = entry(uri);
        if (item.status != status) {
            item.status = status;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public void setCachePath(String uri, String cachePath) {
        entry(uri).cachePath = cachePath;
    }

    @Override
    public void setCached(String uri, boolean cached) {
        entry(uri).downloaded = cached;
    }

    @Override
    public void setPlaybackPosition(String uri, int position) {
        entry(uri).playbackPosition = position;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getCachePath(String uri) {
        return getItem(uri).cachePath;
    }

    /**
     * The URI's hash keeps apart files of the same name from different places; the last path
     * segment, reduced to safe characters, keeps the file's extension.
     */
    @Override
    public String getFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a URI ending in "my song.mp3" gives "<hex hash>_my_song.mp3", with the space
        // turned into an underscore; a URI with no path segment gives the bare hash.
        String hash = Integer.toHexString(uri.hashCode());
        return name != null ? hash + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : hash;
    }

    @Override
    public String makeCachePath(String uri) {
        return getCacheFolder() + "/" + getFileName(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The count comes first so that CREATOR knows how many records to read. Each record is the
        // key, the status name, the cached flag as 0 or 1, the size, the position and the path,
        // and CREATOR reads them in exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeString(e.getKey());
            // The status is stored by enum name, so valueOf on load needs a name that Status still
            // has.
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.downloadedSize);
            out.writeInt(item.playbackPosition);
            out.writeString(item.cachePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                // entry() both creates and stores the item, so a key repeated in a parcel merges
                // into one entry holding the later values.
                CacheItem item = map.entry(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.downloadedSize = in.readInt();
                item.playbackPosition = in.readInt();
                item.cachePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
