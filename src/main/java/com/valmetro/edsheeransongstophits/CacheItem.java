/*
 * Holds the mutable record a CacheJob keeps per URI: one status covering both download and
 * playback steps, download progress, file location and a saved playback position.
 */
package com.valmetro.edsheeransongstophits;

/**
 * One entry of a cache: where its file lives and how far it got.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Starts at NONE until some status is set.
     */
    public Status status = Status.NONE;
    /**
     * True while the file at cachePath holds the whole download.
     */
    public boolean downloaded;
    /**
     * The amount downloaded, as set by setDownloaded.
     */
    public int downloadedSize;
    public int playbackPosition;
    public String cachePath = "";

    /**
     * A fresh item, not in any cache, so changing it changes no cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
