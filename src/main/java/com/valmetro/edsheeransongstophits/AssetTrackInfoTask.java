/*
 * Feeds an asset's byte range to the retriever within the shared tag-reading task.
 */
package com.valmetro.edsheeransongstophits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track bundled as an asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    void open(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws Exception {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        } finally {
            // The descriptor is closed even when setDataSource throws, so each asset passed in is
            // used only once.
            asset.close();
        }
    }
}
