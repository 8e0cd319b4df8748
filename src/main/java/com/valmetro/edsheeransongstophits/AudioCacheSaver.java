/*
 * IntentService that takes an AudioCacheMap and a filename from the start intent, marshals the map
 * into a Parcel and writes those bytes to a private file. Every request ends with one broadcast to
 * this package: SAVED, CANCELLED or ERROR. The broadcast carries the filename so the sender can
 * match it, and AudioCacheLoader reads the same format back.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap, as its parcelled bytes, to the named file in app storage.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.valmetro.edsheeransongstophits.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.valmetro.edsheeransongstophits.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.valmetro.edsheeransongstophits.AudioCacheSaver.broadcast.ERROR";

    /**
     * Set when the service is stopped; a save not yet written is then dropped as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        String result = BROADCAST_SAVED;
        // Cancellation is checked once, before writing; a destroy during the write leaves the
        // result unchanged.
        if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else if (cache == null || filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            Parcel parcel = Parcel.obtain();
            try {
                cache.writeToParcel(parcel, 0);
                // MODE_PRIVATE truncates an existing file, so each save replaces the whole map
                // rather than appending to it.
                FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(parcel.marshall());
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            } finally {
                // The Parcel goes back to the pool even when the write fails.
                parcel.recycle();
            }
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
