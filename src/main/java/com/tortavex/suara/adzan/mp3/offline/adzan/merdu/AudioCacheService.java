/*
 * Runs an Android service that keeps one AudioCacheMap in memory for the cache file named by
 * currentFile. It starts downloads into that map and hands loading, saving, merging, updates to
 * other files and file deletion to the AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater,
 * FileDownloader and FileDeleter helpers. Requests arrive through onStartCommand actions or the
 * public AudioCacheApi methods, and most helpers answer with local broadcasts. Four inner
 * receivers, registered in onCreate, turn those answers into map updates and the service's own
 * BC_ACTION_ broadcasts. Receivers and request methods share loadingFile, savingFile and
 * queuedFile, which order loads and saves, and pendingUrls with activeCount, which hold the
 * foreground notification until counted downloads end. Changes stamp lastChangeTime through
 * statusListener, and a map newer than lastSaveTime is written out when downloads drain or in
 * onDestroy; it is also saved on a file switch or on request.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public accessors near the end check cache for null first, because onDestroy drops the map.
 * After that they return false, an empty string or CacheItem.empty(), or do nothing, rather than
 * throwing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Prefix for the service's own outgoing broadcast actions. Each BC_ACTION_ constant appends
     * one suffix, so BC_ACTION_SAVED is this prefix followed by SAVED. Incoming replies from the
     * helper services use their own, different action strings.
     */
    private final static String BC_ACTION_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.broadcast.";

    /**
     * Extra keys shared by incoming helper replies and outgoing broadcasts. EXTRA_FILE carries
     * different things depending on the sender: an empty string from sendError, the downloader's
     * error text for a download error, a path or an item key from broadcastErrorFile, and the item
     * id in a status change.
     */
    public final static String EXTRA_FROM_URI = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TO_PATH";
    public final static String EXTRA_ERROR_MESSAGE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ERROR_MESSAGE";
    public final static String EXTRA_STATUS = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.STATUS";
    public final static String EXTRA_FILE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FILE";
    public final static String EXTRA_FILENAME = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FILENAME";

    /**
     * Listeners register for these through LocalBroadcastManager. LOADED, SAVED and CANCELLED
     * carry EXTRA_FILENAME. DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE and DELETED carry
     * EXTRA_FROM_URI and EXTRA_TO_PATH. STATUS_CHANGE carries EXTRA_STATUS and EXTRA_FILE, and
     * ERROR carries EXTRA_FILE with an optional EXTRA_ERROR_MESSAGE.
     */
    public final static String BC_ACTION_LOADED = BC_ACTION_PREFIX + "LOADED";
    public final static String BC_ACTION_SAVED = BC_ACTION_PREFIX + "SAVED";
    public final static String BC_ACTION_DOWNLOADING = BC_ACTION_PREFIX + "DOWNLOADING";
    public final static String BC_ACTION_DOWNLOADED = BC_ACTION_PREFIX + "DOWNLOADED";
    public final static String BC_ACTION_CANCELLED = BC_ACTION_PREFIX + "CANCELLED";
    public final static String BC_ACTION_ALREADY_IN_CACHE = BC_ACTION_PREFIX + "ALREADY_IN_CACHE";
    public final static String BC_ACTION_DELETED = BC_ACTION_PREFIX + "DELETED";
    public final static String BC_ACTION_STATUS_CHANGE = BC_ACTION_PREFIX + "STATUS_CHANGE";
    public final static String BC_ACTION_ERROR = BC_ACTION_PREFIX + "ERROR";

    /**
     * Maps keyed by cache filename. The field is static, so entries stay reachable from anywhere
     * in the process whichever service instance stored them. It stays null until the first
     * putCache with a non-empty name, so readers must handle null. ConcurrentHashMap accepts no
     * null values, which is why putCache turns a null map into a removal.
     */
    private static Map<String,AudioCacheMap> caches;

    /**
     * Stores or drops the map for a filename. A null or empty filename is ignored, and a null map
     * removes the entry, so putCache("a", null) followed by getCache("a") gives null.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null in three cases: a null or empty filename, no map stored yet in this process, or
     * no entry for this name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                map = caches.get(filename);
            }
        }
        return map;
    }

    /**
     * Receivers for replies from the helper services. onCreate creates and registers them, and
     * onDestroy unregisters them and sets them to null. The null checks in onCreate keep a
     * receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted toward the foreground notification. download() adds one before
     * startForeground, and each receiver branch that retires a counted download subtracts one,
     * clamping at zero. Example: two downloads start, so the count is 2. The first DOWNLOADED
     * leaves 1 and the service stays in the foreground. The second brings it to 0, which triggers
     * flushIfChanged and stopForeground(true).
     */
    private int activeCount;

    /**
     * Name of the cache file the cache field belongs to. The empty string means none has been
     * chosen yet; setCacheFile treats that state specially by carrying the existing entries into
     * the first file.
     */
    private String currentFile = "";

    /**
     * URIs started by download() and not yet retired. Every removal resets the set to null once it
     * is empty, so it is either null or non-empty, and isPending and trackDownload both check for
     * null.
     */
    private Set<String> pendingUrls;

    /**
     * Name the saver was last started for, or empty. While it is set, startSaver refuses a second
     * save of the same name, and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * Name the loader was last started for through startLoader, or empty. It stops duplicate
     * starts and decides which CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on. Merge
     * loads from mergeCache do not set it.
     */
    private String loadingFile;
    /**
     * A load to run once the current save has replied. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR. startLoader and the LOADED handler clear it when the same name is
     * loaded.
     */
    private String queuedFile = "";

    // When we send a delete request
    private AudioCacheMap.DeleteListener mapListener =
            new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteResult(
            String path, String filename, boolean result
        )
        {
            // The map reports the outcome of a delete it carried out. On success, the DELETED
            // broadcast gets the map's path as EXTRA_FROM_URI and the filename as EXTRA_TO_PATH.
            // On failure, a localized message naming the file goes out with the path as
            // EXTRA_FILE.
            if (result) {
                broadcastDeleted(path, filename);
            }
            else {
                final String errorMsg =
                    getString(R.string.unable_to_delete_file, filename);
                broadcastErrorFile(path, errorMsg);
            }
        }
    };

    /**
     * Map for currentFile. applyCacheFile and the merge branch of the loader receiver replace it,
     * and onCreate makes sure it exists. onDestroy sets it to null, after which the public
     * accessors fall back to their defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    // Do this at startup, before the cache gets initialised
    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older systems return here. The channel
        // id must match the "audio_cache" id used in getNotificationBuilder. Low importance with
        // no lights, vibration or badge, hidden on the lock screen, keeps progress updates quiet.
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) return;
        CharSequence name = getString(R.string.audio_manager_notification_channel);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        // notificationManager must already be set; onCreate assigns it just before calling this.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Holds the same string as BC_ACTION_ERROR, so a listener for either one receives both the
     * generic errors from sendError and the detailed ones from broadcastErrorFile.
     */
    public final static String ERROR_ACTION = BC_ACTION_PREFIX + "ERROR";

    /**
     * Generic error broadcast with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE. It is used when
     * a load or save fails, or when a download error arrives without a message.
     */
    final void sendError() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(ERROR_ACTION);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Handles AudioCacheLoader replies. The MERGE_AND_DELETE extra splits them into two kinds.
     * Merge loads, started by mergeCache, fold another file into the current map. Ordinary loads,
     * started by startLoader, install the current file's map.
     */
    public class AudioCacheLoaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete =
                        intent.getBooleanExtra(
                            "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.MERGE_AND_DELETE",
                            false
                        );
                    if (mergeAndDelete) {
                        // This broadcast does not load the filename as
                        // currentFile, it merges the loaded file into the
                        // current data and deletes it
                        if (
                            filename.length() > 0 &&
                            !filename.equals(currentFile)
                        )
                        {
                            // A merge does anything only when a map is stored under the merged
                            // name and that name is not currentFile, so a file is never merged
                            // into itself. Otherwise the reply is dropped with no deletion, no
                            // not-found flag and no broadcast.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = mapListener;
                                    loadedCache.statusListener = statusListener;
                                    // The loaded map takes in the current map's entries, becomes
                                    // the current map, and is stored under currentFile so later
                                    // lookups of the current name find it. Example: with current
                                    // file "a" merging "b", b's map absorbs a's entries, becomes
                                    // cache and is stored as "a". The "b" entry is dropped further
                                    // down.
                                    if (loadedCache != cache && cache != null) {
                                        loadedCache.merge(cache);
                                    }
                                    cache = loadedCache;
                                    putCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted on a FileDeleter task
                                // whose result is ignored.
                                final File oldCache =
                                    getFileStreamPath(filename);
                                String oldFilePath =
                                    oldCache.getAbsolutePath();
                                if (oldCache.exists()) {
                                    FileDeleter task = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {

                                        @Override
                                        public void onDeleteFinished(
                                            boolean success
                                        )
                                        {
                                            // Nothing to do
                                        }
                                    });
                                    task.execute(oldFilePath);
                                }
                                // Flagging the merged name makes mergeCache skip it from now on,
                                // since its data now lives in the current file.
                                AudioCacheService.markNotFound(
                                    AudioCacheService.this,
                                    filename
                                );
                                // Drop the merged file from the cache list
                                if  (
                                    filename != null && filename.length() > 0
                                )
                                {
                                    // Removing the name from the static maps keeps a later
                                    // getCache for it from returning the merged map. The change
                                    // time is then stamped so isDirty turns true, and the merged
                                    // data is written out on the next flush or ONLY_IF_CHANGED
                                    // save.
                                    if (caches != null) {
                                        caches.remove(filename);
                                    }
                                }
                                // Update the change time
                                lastChangeTime = System.currentTimeMillis();
                                // Send the broadcast
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Ordinary load. Replies for a name other than currentFile are dropped,
                        // for example when setCacheFile moved on while the load ran.
                        // applyCacheFile with saveOldCache true keeps entries added to the
                        // placeholder map during the load.
                        applyCacheFile(filename, true);
                        // The request that queued this name is now satisfied, so it must not
                        // trigger a second load after the next save.
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        // Update the change time
                        lastChangeTime = System.currentTimeMillis();
                        // Send the broadcast
                        broadcastLoaded(filename);
                        // Cleared last so startLoader accepts this name again for a later reload.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a cancellation of the load this service is waiting for is forwarded.
                // Replies about merge loads or about other names are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if (
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)
            )
            {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.MERGE_AND_DELETE",
                        false
                    );
                // A missing merge source is remembered, so mergeCache does not ask for it again. A
                // missing current file only raises the generic error and frees loadingFile.
                if (mergeAndDelete) {
                    // Remember that the file to merge was not found
                    AudioCacheService.markNotFound(
                        AudioCacheService.this,
                        filename
                    );
                }
                // Our loaded file isn't found
                else if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                    intent.getBooleanExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.MERGE_AND_DELETE",
                        false
                    );
                // Merge load errors are silent and set no not-found flag, so a later mergeCache
                // for the same name tries again.
                if (!mergeAndDelete && filename != null
                    &&  filename.equals(loadingFile)
                )
                {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each of SAVED, CANCELLED and ERROR acts only for the name
     * in savingFile, clears it, and then starts any queued load. A queued load therefore waits for
     * the save's outcome, whatever that outcome is.
     */
    public class AudioCacheSaverReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Stamping lastSaveTime makes isDirty false until the next status change. Example:
                // a change at 1000 ms and a save reply at 1500 ms give 1000 > 1500, which is
                // false. ONLY_IF_CHANGED saves and flushIfChanged then skip until lastChangeTime
                // moves past 1500.
                if (filename != null && filename.equals(savingFile)) {
                    // The file was successfully saved so update our flags
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast the result
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(BC_ACTION_SAVED);
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(sendIntent);

                    // Start loading the queued file, if any
                    savingFile = "";
                    // savingFile is cleared before the queued load starts, so a later startSaver
                    // for the same name is not refused.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The cancellation reaches listeners under the saved file's name, through the
                    // same BC_ACTION_CANCELLED used for cancelled loads.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save only raises the generic error. lastSaveTime is left alone, so
                    // the map stays dirty and the next flush tries again.
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies about downloads written into a cache file other than the
     * current one. The key arrives in EXTRA_KEY rather than EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.SAVED".equals(action)
            )
            {
                final String key =
                    intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    final String path =
                        intent.getStringExtra(EXTRA_PATH);
                    // Fire the autoplay intent if one was requested
                    boolean autoplay =
                        intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false
                        );
                    // The autoplay flag and its PendingIntent travel in the extras copied from the
                    // downloader's intent. A PendingIntent that was cancelled in the meantime is
                    // ignored.
                    if (autoplay) {
                        PendingIntent pending =
                            intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT
                            );
                        if (pending != null) {
                            try {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException err) {
                                // Do nothing
                            }
                        }
                    }
                    // Only decrement the activeCount if this key is
                    // still in the pendingUrls list
                    boolean pending = isPending(key);
                    // A pending key is retired: it is removed from pendingUrls, broadcast, and
                    // taken off activeCount. A key that is not pending is still broadcast as
                    // downloaded but leaves the count alone.
                    if (pending) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // When the last counted download ends, the map is saved if dirty, and
                        // stopForeground(true) removes the progress notification. The clamp keeps
                        // an extra reply from driving the count below zero.
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if (
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
            )
            {
                final String key =
                    intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Cancellation and failure from the updater send no broadcast of their own.
                    // They only retire a pending key and may end the foreground state.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if (
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.ERROR".equals(action)
            )
            {
                final String key =
                    intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    // Same retirement as the CANCELLED branch, so the count drops whether the
                    // update succeeded or not.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeCount--;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            flushIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Wall-clock times in milliseconds; the map is dirty when the last change is newer than the
     * last save. Both start at 0, so a fresh service is clean until the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Saves the current map under currentFile when dirty. startSaver itself skips an empty
     * currentFile, a null map, or a save of that name already running, so a flush during such a
     * save does nothing.
     */
    private void flushIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cache);
        }
    }

    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records notfound_<filename> = true in the private "AudioCacheService" preferences. apply
     * updates the in-memory preferences at once and writes to disk in the background, so the next
     * mergeCache sees the flag immediately. This class only ever sets the flag. The method is
     * static, so it takes the context to use.
     */
    private static void markNotFound(
        Context context, String filename
    )
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref =
                context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean(
                        "notfound_" +
                        filename,
                        true
                    );
                    editor.apply();
                }
            }
        }
    }

    /**
     * Stores data under the filename in the static maps, records savingFile, and starts
     * AudioCacheSaver with the name as its only extra. From API 26,
     * ContextCompat.startForegroundService uses startForegroundService, which obliges the started
     * service to call startForeground soon.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0) {
            if (data != null) {
                if (!filename.equals(savingFile)) {
                    Intent savingService =
                        new Intent(this, AudioCacheSaver.class);
                    // Keep a reference to the map for the saver
                    putCache(filename, data);
                    savingService.putExtra(
                        EXTRA_FILENAME,
                        filename
                    );
                    savingFile = filename;
                    ContextCompat.startForegroundService(
                        this, savingService
                    );
                }
            }
        }
    }

    /**
     * If no map for this file is held in memory, a new map (with the current map's entries when
     * saveOldCache is true) is installed and registered under the filename, and the loader is
     * started. When LOADED arrives this runs again with
     * saveOldCache true. If a different map is then stored under the name, the placeholder is
     * merged into it, which keeps changes made while the load was running.
     */
    private void applyCacheFile(String filename, boolean saveOldCache) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            AudioCacheMap oldCache = cache;
            // Placeholder, so the service has a map for the new name at once. On a switch with
            // saveOldCache false, it starts empty.
            cache = new AudioCacheMap(mapListener);
            if (saveOldCache && oldCache != null) {
                cache.merge(oldCache);
            }
            cache.statusListener = statusListener;
            // Registered before startLoader, so getCache for this name returns the placeholder
            // while the load runs.
            putCache(filename, cache);
            startLoader(filename);
        }
        else {
            // A map found under the name may have been stored without this service's listeners, so
            // both listeners are attached before it becomes current.
            loadedCache.deleteListener = mapListener;
            loadedCache.statusListener = statusListener;
            // Merging is skipped when the found map already is the current one, so a map is never
            // merged into itself.
            if (saveOldCache && cache != null && loadedCache != cache) {
                loadedCache.merge(cache);
            }
            cache = loadedCache;
        }
        // currentFile is set in both branches once the map is in place, so the loader receiver's
        // filename.equals(currentFile) check matches the coming LOADED reply.
        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader with a plain startService and records the name in loadingFile. A
     * null or empty name does nothing, which covers LOAD_CACHE with neither an extra nor a current
     * file. A name that is already loading is not started twice.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent loadingIntent = new Intent(this,
                    AudioCacheLoader.class
                );
                loadingIntent.putExtra(
                    EXTRA_FILENAME,
                    filename
                );
                loadingFile = filename;
                startService(loadingIntent);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Actions handled by onStartCommand. START only brings the service up, and SET_ITEM is
     * accepted but does nothing.
     */
    public final static String AUDIO_ACTION_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.";

    public final static String START_ACTION = AUDIO_ACTION_PREFIX + "START";
    public final static String SAVE_CACHE_ACTION = AUDIO_ACTION_PREFIX + "SAVE_CACHE";
    public final static String LOAD_CACHE_ACTION = AUDIO_ACTION_PREFIX + "LOAD_CACHE";

    public final static String SET_ITEM_ACTION = AUDIO_ACTION_PREFIX + "SET_ITEM";
    public final static String DOWNLOAD_ACTION = AUDIO_ACTION_PREFIX + "DOWNLOAD";
    public final static String DELETE_ACTION = AUDIO_ACTION_PREFIX + "DELETE";

    /**
     * ONLY_IF_CHANGED applies to SAVE_CACHE, and OVERWRITE plus the autoplay pair apply to
     * DOWNLOAD. The autoplay pair is also read back from downloader and updater replies.
     */
    public final static String EXTRA_ONLY_IF_CHANGED =
        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_OVERWRITE =
        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY =
        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT =
        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY_INTENT";

    /**
     * Key and file path as carried in intents to and from AudioCacheUpdater.
     */
    public final static String EXTRA_KEY = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.KEY";
    public final static String EXTRA_PATH = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PATH";

    /**
     * Process-local broadcaster set in onCreate. All outgoing broadcasts and all four receivers
     * use it, so none of these broadcasts leave the app's process.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Handles FileDownloader replies. AUDIO_CACHE_FILENAME holds the currentFile recorded when the
     * download started, so receivedCurrentFile tells whether the download belongs to the map that
     * is still current. A download also counts for the current map when that map tracks the URI.
     */
    public class FileDownloaderReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String filename =
                intent.getStringExtra(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUDIO_CACHE_FILENAME"
                );
            // A null filename extra compares false, so such replies count for the current map only
            // through isTracked.
            boolean receivedCurrentFile =
                filename != null && filename.equals(currentFile);
            // This if is not chained to the next one, but the action strings differ, so at most
            // one of the two branches runs per reply.
            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromuri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0) {
                    if (receivedCurrentFile || cache.isTracked(fromuri)) {
                        final String path =
                            intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromuri, CacheItem.CacheState.DOWNLOADING);
                        // ArraySet holds no duplicates, so a URI that is already pending stays
                        // listed once.
                        trackDownload(fromuri);
                        // Tell listeners that the download has started
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BC_ACTION_DOWNLOADING);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(EXTRA_FROM_URI, fromuri);
                        sendIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                }
            }
            // The two parts below are independent. A download started for another file whose URI
            // the current map also tracks updates the current map here, and it is also handed to
            // AudioCacheUpdater for its own file.
            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Just make sure the filename exists before doing anything
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    // Update the current cache if the download belongs to it;
                    // downloads for other cache files go to the
                    // AudioCacheUpdater below
                    boolean decrementActiveCount = false;
                    if (receivedCurrentFile || cache.isTracked(key)){
                        final String path =
                            intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is flagged on and marked DOWNLOADED before the autoplay intent
                        // fires or any listener is told.
                        cache.setToggleState(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // Fire the autoplay intent if one was requested
                        boolean autoplay =
                            intent.getBooleanExtra(
                                EXTRA_AUTOPLAY, false
                            );
                        if (autoplay) {
                            PendingIntent pending =
                                intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT
                                );
                            if (pending != null) {
                                try {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException err) {
                                    // Do nothing
                                }
                            }
                        }
                        // Only decrement the active count for the current
                        // file or a download that is still pending
                        decrementActiveCount = (
                            receivedCurrentFile ||
                            isPending(key)
                        );
                        // decrementActiveCount is computed above, before this removal; after the
                        // removal, isPending would be false for this key.
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (decrementActiveCount) {
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so let the
                    // AudioCacheUpdater record it there
                    if (!receivedCurrentFile) {
                        // The updater starts only with a non-empty cache filename, key and path.
                        // Otherwise the download is recorded only in the current map, and only if
                        // that map tracks it.
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (
                            filename != null && filename.length() > 0 &&
                            key.length() > 0 &&
                            path != null && path.length() > 0
                        )
                        {
                            Intent updateIntent = new Intent(
                                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            if (intent != null) {
                                // All downloader extras, autoplay included, are copied first. The
                                // three explicit extras are put afterwards, so they take their
                                // given values.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUDIO_CACHE_FILENAME",
                                filename
                            );
                            updateIntent.putExtra(
                                EXTRA_KEY,
                                key
                            );
                            updateIntent.putExtra(
                                EXTRA_PATH,
                                path
                            );
                            // Started as a foreground service, so on API 26 and later
                            // AudioCacheUpdater must call startForeground soon after it starts.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this,
                                updateIntent
                            );
                        }
                    }
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromuri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0) {
                    if (receivedCurrentFile || cache.isTracked(fromuri)) {
                        // Missing byte extras default to 0. setProgress takes ints, so both counts
                        // are cast. For example, 524288 of 1048576 bytes shows a half-filled bar.
                        final long progressBytes =
                            intent.getLongExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                            intent.getLongExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TOTAL_BYTES", 0);
                        final String path =
                            intent.getStringExtra(EXTRA_TO_PATH);
                        // Only the last path segment is shown, for example "a.mp3" for a path
                        // ending in /audio/a.mp3. A missing path shows empty text.
                        String filenameNoPath =
                            path != null ? getNoFullPathName(path) : "";
                        Notification notification =
                            getNotificationBuilder()
                            .setContentText(filenameNoPath)
                            .setProgress(
                                (int) totalBytes, (int) progressBytes, false
                             )
                            .build();
                        // Uses the same id as the startForeground call in download(), so this
                        // updates the foreground notification instead of adding another. The
                        // builder is shared, so its text and progress carry over to the next
                        // build.
                        notificationManager.notify(
                            R.id.audio_download_notification,
                            notification
                        );
                    }
                }
            }
            else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromuri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0) {
                    if (receivedCurrentFile || cache.isTracked(fromuri)) {
                        // Any download that belongs to the current map is marked CANCELLED. No
                        // BC_ACTION_CANCELLED is sent from here.
                        cache.setStatus(
                            fromuri, CacheItem.CacheState.CANCELLED
                        );
                        // The pending check must come before the removal below. A download for the
                        // current file is counted down even when it is not pending, and the clamp
                        // at zero absorbs any excess.
                        boolean decrementActiveCount =
                            ( receivedCurrentFile || isPending(fromuri) );

                        if (decrementActiveCount) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromuri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if (
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.ERROR".equals(action)
            )
            {
                final String fromuri =
                    intent.getStringExtra(EXTRA_FROM_URI);
                if (fromuri != null && fromuri.length() > 0) {
                    if (receivedCurrentFile || cache.isTracked(fromuri)) {
                        // A downloader message goes out as EXTRA_FILE on ERROR_ACTION with no
                        // EXTRA_ERROR_MESSAGE. Without a message, the generic empty error is sent.
                        cache.setStatus(fromuri, CacheItem.CacheState.ERROR);

                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(AudioCacheService.ERROR_ACTION);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sendIntent.putExtra(AudioCacheService.EXTRA_FILE, message);
                            broadcaster.sendBroadcast(sendIntent);
                        }
                        else {
                            sendError();
                        }
                        // Retired the same way as a cancellation.
                        boolean decrementActiveCount =
                            ( receivedCurrentFile || isPending(fromuri) );

                        if (decrementActiveCount) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromuri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeCount--;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                flushIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the downloader and updater receivers, so listeners get the same DOWNLOADED
     * broadcast whichever file the download was written to.
     */
    final void broadcastDownloaded(String fromuri, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BC_ACTION_DOWNLOADED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FROM_URI, fromuri);
        sendIntent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Sent for both ordinary loads and merges. For a merge, the filename is the merged file, not
     * currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BC_ACTION_LOADED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Sent for cancelled loads and cancelled saves alike; only the filename tells them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BC_ACTION_CANCELLED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Callers pass different things as the first argument: the delete listener passes the map's
     * path, and deleteItem passes the item key.
     */
    final void broadcastErrorFile(String path, String error) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BC_ACTION_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        sendIntent.putExtra(EXTRA_FILE, path);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * key goes out as EXTRA_FROM_URI and path as EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(BC_ACTION_DELETED);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_FROM_URI, key);
        sendIntent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(sendIntent);
    }

    /**
     * Attached to every map this service makes current. Each change stamps lastChangeTime, which
     * isDirty compares. It then broadcasts the state's enum name with the item id, and finally
     * notifies listener when one is set.
     */
    private StatusListener statusListener =
            new StatusListener() {

        @Override
        public final void onStatusChanged(String id, CacheItem.CacheState status) {
            // Mark the change time so we know when to save
            lastChangeTime = System.currentTimeMillis();
            // Create this intent first
            Intent sendIntent = new Intent();
            sendIntent.setAction(BC_ACTION_STATUS_CHANGE);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra(EXTRA_STATUS, status.name());
            sendIntent.putExtra(EXTRA_FILE, id);
            broadcaster.sendBroadcast(sendIntent);
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    };

    /**
     * Optional extra listener, called after the broadcast when it is non-null.
     */
    private StatusListener listener;

    /**
     * Handles three cases for a filename, which must not be null. The same name as currentFile
     * does nothing. With no current file yet, the entries gathered so far are carried into the new
     * file's map. Otherwise the current map is saved under its own name, and the new file starts
     * from its own map with nothing carried over. Example: with current "a", setCacheFile("b")
     * stores and saves "a", then calls applyCacheFile("b", false). With no cache at all, it goes
     * straight to the switch without saving.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                // If we have not changed files, then do nothing
                if (filename.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    applyCacheFile(filename, true);
                    return;
                }
                // Keep the current cache in memory while it is saved
                putCache(currentFile, cache);
                saveCache(currentFile); // starts save
            }
            applyCacheFile(filename, false);
        }
    }

    /**
     * Saves the current map under the given name, whichever file it came from. startSaver ignores
     * a null or empty name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Cuts the path after the last '/', or, only when there is none, after the last '\'. Examples:
     * "/x/audio/a.mp3" gives "a.mp3", "C:\dir\b.mp3" gives "b.mp3", "c.mp3" stays whole, and null
     * gives the empty string.
     */
    private static String getNoFullPathName(String filename) {
        String result = "";
        if (filename != null) {
            result = filename;
            int index = filename.lastIndexOf('/');
            if (index < 0) {
                index = filename.lastIndexOf('\\');
            }
            if (index >= 0) {
                result = filename.substring(index + 1);
            }
        }
        return result;
    }

    /**
     * Creates the set on first use, since removals set it to null when it empties. Adding a URI
     * that is already present has no effect.
     */
    private void trackDownload(String filename) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(filename);
    }

    /**
     * False when nothing is pending or the name is null.
     */
    final boolean isPending(String filename) {
        boolean result = false;
        if (pendingUrls != null) {
            if (filename != null) {
                result = pendingUrls.contains(filename);
            }
        }
        return result;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or a new
     * download was started. Returns false when there is no map, the URI is null or empty, or the
     * network is unavailable. Example: a cached URI whose file was deleted falls through and
     * downloads again. With overwrite true, the cache check is skipped entirely.
     */
    public final
    boolean download(String uri, boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = isPending(uri);
        if (!result) {
            if (
                cache != null && uri != null && uri.length() > 0
            )
            {
                if (!overwrite && cache.isCached(uri)) {
                    String path = cache.getPath(uri);
                    // A cached entry with its file on disk is reported as READY through
                    // BC_ACTION_ALREADY_IN_CACHE. No download starts, so activeCount is untouched.
                    if (new File(path).exists()) {
                        // Mark the item as ready
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(BC_ACTION_ALREADY_IN_CACHE);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(EXTRA_FROM_URI, uri);
                        sendIntent.putExtra(EXTRA_TO_PATH, path);
                        broadcaster.sendBroadcast(sendIntent);
                        return true;
                    }
                }
                // Without a network, nothing is counted or started, and the method returns false.
                if (NetworkState.isAvailable()) {
                    // Start in the foreground right away
                    final Notification notification =
                        getNotificationBuilder()
                        .setContentText("")
                        .build();
                    // The count is raised before startForeground, and the matching decrement
                    // happens in a receiver when the downloader or updater replies. The service
                    // leaves the foreground only when the count returns to zero.
                    activeCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                    // The cache directory is created if needed, and the destination path is
                    // recorded in the map before the downloader starts. getPath then returns it
                    // for the intent below and for later lookups.
                    new File(cache.getDirectory()).mkdirs();
                    // Get our destination path
                    String toPath = cache.makePath(uri);
                    // Create a record of this download
                    cache.setPath(uri, toPath);
                    // Start download
                    Intent downloadService =
                        new Intent(this, FileDownloader.class);
                    downloadService.putExtra(
                        EXTRA_FROM_URI,
                        uri
                    );
                    downloadService.putExtra(
                        EXTRA_TO_PATH,
                        cache.getPath(uri)
                    );
                    downloadService.putExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ACCEPT_HEADER", "audio/*"
                    );
                    downloadService.putExtra(
                        EXTRA_AUTOPLAY, autoplay
                    );
                    // Lets the receiver tell which cache file the
                    // download was started for
                    downloadService.putExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUDIO_CACHE_FILENAME",
                        currentFile
                    );
                    downloadService.putExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TIMESTAMP",
                        System.currentTimeMillis()
                    );
                    if (autoplayIntent != null) {
                        downloadService.putExtra(
                            EXTRA_AUTOPLAY_INTENT,
                            autoplayIntent
                        );
                    }
                    downloadService.putExtra(
                        EXTRA_OVERWRITE, false
                    );
                    ArrayList<String> unacceptableTypes = new ArrayList<String>();
                    unacceptableTypes.add("text/html");
                    downloadService.putStringArrayListExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes
                    );
                    // The URI then joins pendingUrls, so the receivers count it down when its
                    // reply is handled.
                    startService(downloadService);
                    // Keep an in-memory list of all downloads started
                    trackDownload(uri);
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * Built once and reused by download() and the PROGRESS handler; each caller sets its own text,
     * and the PROGRESS handler also sets progress. The channel id matches
     * createNotificationChannel, and ongoing plus alert-once keep frequent progress updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
                )
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Plain download with no overwrite and no autoplay; returns download()'s result.
     */
    public final
    boolean enqueueDownload(final String key)
    {
        return download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Nothing is retired here: the pending
     * set, activeCount and status change when FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            if (
                status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING
            )
            {
                Intent downloadService =
                    new Intent(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class
                    );
                downloadService.putExtra(
                    EXTRA_FROM_URI, key
                );
                downloadService.putExtra(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TIMESTAMP",
                    System.currentTimeMillis()
                );
                downloadService.putExtra(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUDIO_CACHE_FILENAME",
                    currentFile
                );
                startService(downloadService);
            }
        }
    }

    /**
     * Returns true as soon as the key is cached, before the file is actually gone; the outcome
     * arrives later as DELETED or ERROR. An empty path returns true with nothing done. A file that
     * is already gone just resets the item to off and READY, with no broadcast.
     */
    public final boolean deleteItem(final String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isCached(key)) {
                final String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter task = new FileDeleter(
                            new FileDeleter.DeleteCallback() {

                            @Override
                            public void onDeleteFinished(
                                boolean success
                            )
                            {
                                if (success) {
                                    // The callback reads the cache field when it runs, so it
                                    // updates whichever map is current at that time.
                                    cache.setToggleState(key, false);
                                    cache.setStatus(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                }
                                else {
                                    final String errorMsg =
                                        getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorFile(key, errorMsg);
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else {
                        cache.setToggleState(key, false);
                        cache.setStatus(key, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks the loader to fold another cache file into the current one. Names flagged by
     * markNotFound and the current file itself are skipped. loadingFile is not touched, so a merge
     * can run alongside an ordinary load. The filename must not be null.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (
                filename.length() > 0
            )
            {
                SharedPreferences pref =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (pref != null) {
                    markedNotFound =
                        pref.getBoolean(
                            "notfound_" +
                            filename,
                            false
                        );
                }
            }
            if (!markedNotFound) {
                if (!filename.equals(currentFile)) {
                    Intent loadingIntent = new Intent(this,
                        AudioCacheLoader.class
                    );
                    loadingIntent.putExtra(
                        EXTRA_FILENAME,
                        filename
                    );
                    loadingIntent.putExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.MERGE_AND_DELETE",
                        true
                    );
                    // The reply comes back to AudioCacheLoaderReceiver with MERGE_AND_DELETE set,
                    // where the merge, deletion and flagging happen.
                    startService(loadingIntent);
                }
            }
        }
    }

    /**
     * Order matters here: broadcaster and notificationManager must exist before the channel is
     * created and before any receiver can broadcast. A null cache or the EMPTY map is replaced
     * with a fresh map, and statusListener is attached so changes stamp lastChangeTime.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
            (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = statusListener;

        // Each receiver's filter lists its helper's action strings plus CATEGORY_DEFAULT.
        // Registering the saver and loader receivers also resets savingFile and loadingFile, so no
        // stale name blocks a first save or load.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADING"
            );
            downloaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.PROGRESS"
            );
            downloaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.CANCELLED"
            );
            downloaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.ERROR"
            );
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(
                    downloaderReceiver, downloaderFilter
                );
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter =
                new IntentFilter(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.SAVED"
                );
            saverFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.CANCELLED"
            );
            saverFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheSaver.broadcast.ERROR"
            );
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(
                    saverReceiver, saverFilter
                );
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter =
                new IntentFilter(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.LOADED"
                );
            loaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
            );
            loaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.CANCELLED"
            );
            loaderFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheLoader.broadcast.ERROR"
            );
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(
                    loaderReceiver, loaderFilter
                );
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter =
                new IntentFilter(
                    "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.SAVED"
                );
            updaterFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.CANCELLED"
            );
            updaterFilter.addAction(
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCacheUpdater.broadcast.ERROR"
            );
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(
                    updaterReceiver, updaterFilter
                );
            }
        }
    }

    /**
     * Requires a non-null intent with an action. START_NOT_STICKY keeps the system from recreating
     * the service with a null intent after a kill. START does nothing beyond creating the service,
     * and results of the other actions arrive as broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals(START_ACTION)) {
            if (action.equals(SAVE_CACHE_ACTION)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                String targetFile = null;
                if (filename != null && filename.length() > 0) {
                    targetFile = filename;
                }
                else if (currentFile != null && currentFile.length() > 0) {
                    targetFile = currentFile;
                }
                boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
                // Without ONLY_IF_CHANGED the save always starts. When neither an extra nor a
                // current file is set, the target is null and startSaver ignores it.
                if (!onlyIfChanged || isDirty()) {
                    saveCache(targetFile);
                }
            }
            else if (action.equals(LOAD_CACHE_ACTION)) {
                // What filename we want
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                String targetFile = null;
                if (filename != null && filename.length() > 0) {
                    targetFile = filename;
                }
                else if (currentFile != null && currentFile.length() > 0) {
                    targetFile = currentFile;
                }
                startLoader(targetFile);
            }
            else if (action.equals(SET_ITEM_ACTION)) {
                // Nothing to do
            }
            else if (action.equals(DOWNLOAD_ACTION)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean overwrite =
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                final boolean autoplay =
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                // The return value is dropped; callers learn the outcome from the broadcasts.
                download(uri, overwrite, autoplay, autoplayIntent);
            }
            else if (action.equals(DELETE_ACTION)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // deleteItem ignores a null or uncached URI.
                deleteItem(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new holder built around this instance.
        return new BoundServiceHolder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true to have onRebind called upon next onBind
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no helper reply reaches the service after this point.
     * flushIfChanged must run while cache is still set, since startSaver needs the map. Listeners
     * are then detached so the map no longer calls into this service, and the public accessors
     * return their defaults. A map stored earlier in the static maps stays reachable there by
     * name.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        flushIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String filename) {
        CacheItem result = null;
        if (cache != null) {
            result = cache.getItem(filename);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * isTracked and isCached return false once the map is gone.
     */
    public final boolean isTracked(String filename) {
        boolean result = false;
        if (cache != null) {
            result = cache.isTracked(filename);
        }
        return result;
    }
    public final boolean isCached(String filename) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(filename);
        }
        return result;
    }

    /**
     * Returns the empty string when there is no map; otherwise, whatever the map holds for the
     * key.
     */
    public final String getFilePath(String key) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(key);
        }
        return result;
    }

    /**
     * These setters do nothing once onDestroy has dropped the map.
     */
    public final void setItemFlag(String filename, boolean toggleState) {
        if (cache != null) {
            cache.setToggleState(
                filename,
                toggleState
            );
        }
    }

    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    public final void setDownloadProgress(String filename, int progress) {
        if (cache != null) {
            cache.setProgress(filename, progress);
        }
    }
}
