/*
 * Holds one parsed status line as final fields, built within the package by ShoutcastStatusTask;
 * the song title is kept whole and read through getSongTitle.
 */
package com.valmetro.edsheeransongstophits;

/**
 * The status a SHOUTcast server reports on its /7.html page. serverStatus 0 means the source is
 * offline.
 */
public class ShoutcastStatus {
    /**
     * Its serverStatus is 0, so it reads like an offline source; only the reference returned by
     * empty() tells the two cases apart.
     */
    private static final ShoutcastStatus EMPTY = new ShoutcastStatus(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastStatus(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                    int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one status that stands for "no status". */
    public static ShoutcastStatus empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
