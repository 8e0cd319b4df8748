package com.valmetro.edsheeransongstophits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled as an asset. The file carries no description, so that is
 * reported empty.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoTask.Listener listener;

    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] fetch(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
            asset.close();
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
