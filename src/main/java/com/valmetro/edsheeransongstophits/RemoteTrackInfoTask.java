package com.valmetro.edsheeransongstophits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track file on a web server. The file carries no description, so that is
 * reported empty.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoTask.Listener listener;

    public RemoteTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] fetch(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void onFetched(String[] tags) {
        listener.onTrackInfoReceived(tags[0], tags[1], tags[2], tags[3], "");
    }

    @Override
    protected void onFailed(Exception e) {
        listener.onTrackInfoError(e);
    }
}
