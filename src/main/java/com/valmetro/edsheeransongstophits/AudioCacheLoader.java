/*
 * IntentService that reads the file named in EXTRA_FILENAME from the app's private files and
 * rebuilds an AudioCacheMap from its parcelled bytes. It broadcasts the map with LOADED, or with
 * CANCELLED if the service was destroyed meanwhile. The broadcast is limited to this package and
 * always carries the filename back, so a receiver can match it to its request. A missing filename,
 * or any read or parse failure, sends ERROR with no map.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads back an AudioCacheMap that AudioCacheSaver wrote. A file not written yet loads as an
 * empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_AUDIO_CACHE = "com.valmetro.edsheeransongstophits.extra.AUDIO_CACHE";
    private static final String EXTRA_FILENAME = "com.valmetro.edsheeransongstophits.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.valmetro.edsheeransongstophits.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set when the service is stopped; a load then ends as CANCELLED.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        Intent broadcastIntent = new Intent(BROADCAST_ERROR);
        // A null or empty filename skips the read and leaves the intent as ERROR.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            Parcel parcel = Parcel.obtain();
            try {
                AudioCacheMap cache = new AudioCacheMap();
                if (file.exists()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    FileInputStream in = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        // Copies the whole file in 8 KB chunks until read returns -1 at the end of
                        // the file.
                        for (int n; (n = in.read(buffer)) > 0; )
                            bytes.write(buffer, 0, n);
                    } finally {
                        in.close();
                    }
                    parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
                    // unmarshall leaves the position at the end of the data, so it is rewound
                    // before CREATOR reads the entry count.
                    parcel.setDataPosition(0);
                    cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
                }
                // The action is chosen after the read, so a stop during the read still ends as
                // CANCELLED, with the map attached anyway.
                broadcastIntent.setAction(cancelled ? BROADCAST_CANCELLED : BROADCAST_LOADED);
                broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
            } catch (IOException | RuntimeException e) {
                // A file that does not parse as a cache is an error like an unreadable one.
                e.printStackTrace();
            } finally {
                // Returns the Parcel to the pool on every path, including errors.
                parcel.recycle();
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
