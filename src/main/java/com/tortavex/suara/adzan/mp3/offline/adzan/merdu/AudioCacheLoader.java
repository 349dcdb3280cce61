package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file named by EXTRA_FILENAME from app storage, hands the map to
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with the
 * filename and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.";
    static final String EXTRA_MERGE_AND_DELETE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a map written by AudioCacheSaver.write; FileNotFoundException when there is none.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        byte[] data = new AtomicFile(context.getFileStreamPath(filename)).readFully();
        return AudioCacheMap.fromJson(new String(data, "UTF-8"));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
