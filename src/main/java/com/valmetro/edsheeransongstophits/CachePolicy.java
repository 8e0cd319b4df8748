/*
 * Derives both cache checks from the external storage state, so downloads are allowed exactly
 * while that storage is mounted.
 */
package com.valmetro.edsheeransongstophits;

import android.os.Environment;

/**
 * When the cache may use storage.
 */
public class CachePolicy {
    /**
     * The cache folder lies on external storage, so it is usable only while that is mounted.
     */
    public static boolean isStorageAvailable() {
        // Calling equals on the constant keeps a null state from throwing.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads resume whenever there is storage to take them.
     */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
