/*
 * Handles one start intent at a time: onHandleIntent reads the item, folder and type extras, copy
 * writes the audio into the public folder for that type, register turns the copy's path into a
 * media Uri, and that Uri becomes the default sound. Each step needs the previous step's result,
 * so the order is fixed. An exception from any step is caught in one place, and the caller learns
 * the outcome only from the broadcast.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm. The track's audio (the asset
 * under AUDIO_FOLDER, the track's downloaded file, or else its URL) is copied to the shared folder
 * for that RINGTONE_TYPE, registered as audio media and set through RingtoneManager. The outcome is
 * a local broadcast: RINGTONE_SET, or ERROR with the reason in MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String MESSAGE = PREFIX + "MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // A missing type reads as 0, which matches none of copy's three cases, so it fails
            // with IllegalArgumentException and ends as an ERROR broadcast.
            int type = intent.getIntExtra(RINGTONE_TYPE, 0);
            File file = copy(item, intent.getStringExtra(AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item, type));
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            // Every failure ends here, including a null item or a failed insert; MESSAGE carries
            // the exception's toString, which holds its class name and message.
            result = new Intent(ERROR).putExtra(MESSAGE, e.toString());
        }
        // A local receiver matches only if its filter lists every category of the intent, so
        // listeners must add CATEGORY_DEFAULT to their filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track's audio into the shared folder for the type and returns the copy.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:     directory = Environment.DIRECTORY_RINGTONES; break;
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM:        directory = Environment.DIRECTORY_ALARMS; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        InputStream in;
        // The source is chosen in this order: a bundled asset, else the downloaded file, else the
        // network. A null cached path means there is no local copy.
        if (item.isAsset()) {
            in = getAssets().open(Playlist.assetPath(folder, item.url));
        } else {
            String path = AudioService.getCachedPath(item.url);
            in = (path != null) ? new FileInputStream(path) : new URL(item.url).openStream();
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder cannot be made, the FileOutputStream below fails with
        // FileNotFoundException.
        dir.mkdirs();
        // The copy is named after the URL's last segment, so "sounds/call.mp3" gives "call.mp3",
        // and setting the same track again overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        // The nested finally blocks close the output even when a read or write fails, and close
        // the input even when opening the output fails.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Registers the copy as audio media of the type; an earlier entry for the same file is replaced.
     */
    private Uri register(File file, AudioItem item, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The type is guessed from the file extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Exactly one of the three flags is true, matching the folder that copy chose for the same
        // type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same path first keeps a repeated call from leaving two entries
        // for one file.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = getContentResolver().insert(table, values);
        // A null Uri from insert becomes an IOException, so it reaches the ERROR broadcast.
        if (uri == null) {
            throw new IOException("Not registered: " + path);
        }
        return uri;
    }
}
