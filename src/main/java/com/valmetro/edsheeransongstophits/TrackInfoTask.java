/*
 * Subclasses supply three methods. fetch runs on the background thread and may throw; onFetched
 * and onFailed run on the main thread. doInBackground stores any exception in error, and
 * onPostExecute picks the callback from that field rather than from a null result, so a fetch that
 * returns null still reaches onFetched. TagTask builds tag reading on this and leaves only open to
 * its subclasses, such as RemoteTrackInfoTask.
 */
package com.valmetro.edsheeransongstophits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the info of one track off the main thread and reports it on the main thread: the
 * result through onFetched, a failure only through onFailed. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
    /** Receives the tags of a track file, or the reason they could not be read. */
    public interface Listener {
        void onTrackInfoReceived(String title, String artist, String album, String year, String description);

        void onTrackInfoError(Exception e);
    }

    /**
     * Written on the background thread and read in onPostExecute; AsyncTask runs the two in that
     * order.
     */
    private Exception error;

    protected abstract R fetch(P source) throws Exception;

    protected abstract void onFetched(R result);

    protected abstract void onFailed(Exception e);

    @Override
    protected R doInBackground(P... sources) {
        try {
            // Only the first source is used. Executing with no source throws
            // ArrayIndexOutOfBoundsException here, which is reported through onFailed like any
            // other failure.
            return fetch(sources[0]);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (error == null) {
            onFetched(result);
        } else {
            onFailed(error);
        }
    }

    /**
     * Reads the title, artist, album and year tags of a track file; missing tags are null. The
     * file carries no description, so that is reported empty.
     */
    abstract static class TagTask<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        TagTask(Listener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the track. */
        abstract void open(MediaMetadataRetriever retriever, P source) throws Exception;

        @Override
        protected String[] fetch(P source) throws Exception {
            // A new retriever is made for each fetch and released in finally, even when open or
            // extractMetadata throws.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                open(retriever, source);
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
            } finally {
                retriever.release();
            }
        }

        @Override
        protected void onFetched(String[] tags) {
            // The tag order is fixed by the array built in fetch: title, artist, album, year.
            listener.onTrackInfoReceived(tags[0], tags[1], tags[2], tags[3], "");
        }

        @Override
        protected void onFailed(Exception e) {
            listener.onTrackInfoError(e);
        }
    }
}
