/*
 * The four track kinds; isLiveStream is true for STREAM alone.
 */
package com.valmetro.edsheeransongstophits;

/**
 * Kind of a track, from the type strings of the track arrays: asset, url, stream and playlist.
 */
public enum TrackType {
    /** A file bundled under the playlist's assets folder. */
    ASSET,
    /** A remote file. */
    URL,
    /** A live stream, which has no end and no duration. */
    STREAM,
    /** An M3U list whose entries take its place when the playlist is expanded. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
