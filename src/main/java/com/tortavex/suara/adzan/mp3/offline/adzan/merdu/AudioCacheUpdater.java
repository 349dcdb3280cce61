package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: the key
 * becomes DOWNLOADED and pinned with the given path, and the file is saved. Broadcasts SAVED (with
 * key, path and the autoplay extras) or ERROR (with the key). Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUDIO_CACHE_FILENAME";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, 3);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");
        try {
            // The map in memory, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, path);
            map.setToggleState(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            broadcast.setAction(BROADCAST_PREFIX + "SAVED");
            broadcast.putExtra(AudioCacheService.EXTRA_PATH, path);
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        } catch (IOException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
