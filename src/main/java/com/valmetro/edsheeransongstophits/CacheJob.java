/*
 * Declares a cache store that maps each source URI to a CacheItem: the getters read an entry's
 * status, path and cached flag, the setters change one field of an entry, and a single Listener
 * receives a URI together with its new status.
 */
package com.valmetro.edsheeransongstophits;

/**
 * A cache of downloaded tracks, keyed by the URI each track was downloaded from.
 */
public interface CacheJob {
    CacheItem getItem(String uri);

    String getCacheFolder();

    /**
     * null removes the listener.
     */
    void setListener(CacheJob.Listener listener);

    void setDownloaded(String uri, int downloaded);

    void setDownloadedWithStatus(String uri, int downloaded, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setCachePath(String uri, String cachePath);

    void setCached(String uri, boolean cached);

    void setPlaybackPosition(String uri, int position);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.Status getStatus(String uri);

    String getCachePath(String uri);

    String getFileName(String uri);

    String makeCachePath(String uri);

    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
