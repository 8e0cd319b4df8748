/*
 * Supplies TagTask's open step for web files: the retriever reads the file straight from its URL,
 * and TagTask does the rest.
 */
package com.valmetro.edsheeransongstophits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file on a web server.
 */
public class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String> {
    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, String url) throws Exception {
        // The empty map sends the request with no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
