/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in SharedPreferences, so the static query helpers can read
 * progress without a service instance. A load fills the static currentPlaylist. Expand and save
 * then work on that playlist, and an expand can go straight on to a save. Cancel intents are
 * caught in onStartCommand on the main thread, which flags and cancels the live loader or expander
 * so the worker sees it when that call returns.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio545258_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL reaches onHandleIntent too but only has
     * effect in onStartCommand.
     */
    static final String ACTION_LOAD = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager; PLAYLIST_NOT_LOADED and ERROR carry
     * the status name in EXTRA_STATUS so receivers can tell why.
     */
    static final String PLAYLIST_LOADED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent falls back to MAX_AGE_MILLISECS.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file and key holding the last status name, written by setStatus and read
     * by getStatus.
     */
    private static final String PREFS_NAME = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Default maximum playlist age: one day
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand; onHandleIntent checks it after a load and before
     * an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; replaced after a successful load or expand,
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;


    public Audio545258_PlaylistManager() {
        super("Audio545258_PlaylistManager");
    }


    /**
     * Passes a max age of 0, so loadPlaylist skips the age check and accepts a stored playlist of
     * any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio545258_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from this moment, taken before load() runs. For example,
                // with maxAge 86400000 and a timestamp 25 hours earlier, age is 90000000 > maxAge,
                // giving STALE and null. A timestamp in the future gives a negative age, which is
                // treated as stale too.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // The playlist is read only when the loader is neither cancelled nor failed once
                // load() returns. Otherwise null is returned and the status stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Status becomes FRESH and AudioService is told before onHandleIntent sends
                    // PLAYLIST_LOADED.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored strings come from setStatus as enum
     * names, which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String s;
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(s);
        }
        return status;
    }


    private void

    setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }


    private void

    broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Matches the start of every ACTION_ and broadcast constant, but not the EXTRA_ keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.";
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * These helpers read the persisted status, not the instance field, so they work from any
     * component with a Context.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void

    onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void

    onDestroy() {
        // While saving, the loader field holds the save's loader, so its state is left alone and
        // the write is not cut short. The expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void

    onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel wins even if loadPlaylist returned a playlist: the result is
                    // dropped and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(PLAYLIST_LOADED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        // Reached when no playlist came back without a cancel. EXTRA_STATUS then
                        // carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING if the loader failed.
                        Intent intentBroadcast = new Intent();
                        intentBroadcast.setAction(PLAYLIST_NOT_LOADED);
                        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBroadcast.putExtra(EXTRA_STATUS, status.name());
                        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentBroadcast);
                    }
                } else {
                    // A null or empty filename is rejected without trying to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an existing playlist; with none, ERROR_EXPANDING is broadcast
                // with neither filename nor id.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    String playlistID = playlist.id;
                    // Resource ids default to 0 when an extra is missing, so callers must supply
                    // all four array ids for getStringArray to resolve them.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename still passes this test,
                    // and if the flag is set savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] types = res.getStringArray(trackTypesResID);
                                // The expander starts from the current playlist's folder and
                                // descriptive fields before the resource arrays are applied.
                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion is checked before the result is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist first. Then currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent, and only after that does the
                        // optional save run.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentBroadcast = new Intent();
                            intentBroadcast.setAction(PLAYLIST_EXPANDED);
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentBroadcast);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int

    onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel reaches
        // work already running instead of waiting behind it. stopSelf then ends the service, and
        // onDestroy cancels anything still pending.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private void

    savePlaylist(Playlist playlist, String filename) {
        // The loader field is replaced with one wrapping the playlist, so a cancel or onDestroy
        // during the save acts on this loader. SAVED is set before PLAYLIST_SAVED is broadcast. An
        // IOException from the write becomes ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intentBroadcast = new Intent();
                    intentBroadcast.setAction(PLAYLIST_SAVED);
                    intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentBroadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
