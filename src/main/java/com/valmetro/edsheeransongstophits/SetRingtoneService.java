/*
 * Handles one request per intent on the IntentService worker thread. onHandleIntent reads the
 * item, its asset folder and the sound type from the extras. copyToStorage then writes the bytes
 * to public storage, and the file gets a fresh MediaStore row flagged for that type alone. That
 * row's URI becomes the system default. Whichever step fails, exactly one broadcast goes out, with
 * category DEFAULT, so a receiver must filter on that category.
 */
package com.valmetro.edsheeransongstophits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder or a web file) to that sound type's folder on external storage, adds it
 * to MediaStore as that type and sets it as the default. Broadcasts RINGTONE_SET, or ERROR when
 * any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.valmetro.edsheeransongstophits.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every extra is keyed by PREFIX plus a name. The sound type falls back to TYPE_RINGTONE
        // when the sender gives none.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // result starts as success and is switched to ERROR only in the catch, so the single
        // broadcast at the end reports either outcome.
        String result = PREFIX + "RINGTONE_SET";
        try {
            String path = copyToStorage(item, folder, type).getAbsolutePath();
            String mimeType = URLConnection.guessContentTypeFromName(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // For the three known types exactly one of these flags is true, and IS_MUSIC is always
            // false, so the row is marked as a sound of that type only.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // getContentUriForPath chooses the internal or the external audio table from the path.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A track set before has a row for the same path: it is replaced.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
            // Writing this system setting can throw a SecurityException when the app may not write
            // settings; that lands in the catch like any other failure.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            e.printStackTrace();
            result = PREFIX + "ERROR";
        }
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Picks the public folder for the sound type: alarms, notifications, or ringtones for anything
     * else. The file is named after the last path segment of item.uri, so a file of the same name
     * there is overwritten. For example, an asset tone_c.wav set as notification sound becomes
     * Notifications/tone_c.wav.
     */
    private File copyToStorage(AudioItem item, String folder, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream throws
        // below.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // An asset is opened inside the folder when one is given: folder Top with uri tone_c.wav
        // opens Top/tone_c.wav. Anything else is fetched from its URL. Both streams close even
        // when the copy fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read blocks until it has at least one byte or reaches the end, so the loop stops
            // only at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }
}
