/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a playlist file into the static
 * currentPlaylist; EXPAND builds a new playlist from that one plus four string-array resources and
 * replaces it; SAVE writes the current playlist to a file. EXPAND and SAVE therefore depend on an
 * earlier LOAD or setCurrentPlaylist. Every phase change goes through setStatus, which also
 * persists the status so the static helpers can query it from another component. CANCEL is handled
 * on the main thread in onStartCommand, which flags the worker and its current loader or expander.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistExpander;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535396_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and callers: set by LOAD, setCurrentPlaylist and a
     * successful EXPAND, and read by EXPAND, SAVE and getCurrentPlaylist. It is null until one of
     * the setters runs.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent creates and polls them on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set by CANCEL and never cleared in this class, so it stays true for the rest of this service
     * instance's life and makes later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status; setStatus also persists it under SP_KEY_STATUS in the
     * SP_NAME preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String SP_NAME = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535396.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535396.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extras use a prefix without the "Audio535396." part
    private static final String EXTRA_PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audio535396_PlaylistManager() {
        super("Audio535396_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting any age.
     * An intent without this extra falls back to 86400000 ms (24 hours) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio535396_PlaylistManager.ACTION_LOAD, null, context, Audio535396_PlaylistManager.class);
        intent.putExtra(Audio535396_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio535396_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader created by savePlaylist is left alone while the status is SAVING, so destroying
        // the service does not mark an in-progress save as cancelled. A pending or running
        // expander is cancelled in every case.
        if (
                this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (loader.isPending() || loader.isRunning())
        ) {
            this.loader.state = PlaylistLoader.LoadState.CANCELLED;
        }
        if (
                this.expander != null
                && (this.expander.isRunning() || this.expander.isPending())
        ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind queued work. The cancel intent is still passed
        // to super and later reaches onHandleIntent, which matches no branch for it.
        if (intent != null) {
            String action = intent.getAction();
            if (Audio535396_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
            // LOAD: a null or empty filename skips loading and ends in ERROR_LOADING with an error
            // broadcast.
            if (Audio535396_PlaylistManager.ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(Audio535396_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMilliSecs = workIntent.getLongExtra(Audio535396_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (
                        filename != null
                        && !"".equals(filename)
                ) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result. A cancelled run reports
                    // CANCELLED_LOADING through an error broadcast even if a playlist came back,
                    // and an expander cancelled earlier in this instance also counts.
                    if (
                            this.cancelled
                            || (
                                    this.loader != null
                                    && this.loader.isCancelled()
                            )
                            || (
                                    this.expander != null
                                    && this.expander.isCancelled()
                            )
                    ) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent response = new Intent();
                            response.setAction(Audio535396_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio535396_PlaylistManager.currentPlaylist = playlist;
                            response.putExtra(Audio535396_PlaylistManager.EXTRA_FILENAME, filename);
                            response.putExtra(Audio535396_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(response);
                        }
                    } else {
                        // A null playlist without cancellation means loadPlaylist set STALE,
                        // NOT_FOUND or ERROR_LOADING, or the loader failed and left LOADING; the
                        // status name lets receivers tell these apart.
                        Intent response = new Intent();
                        response.setAction(Audio535396_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(Audio535396_PlaylistManager.EXTRA_STATUS, this.status.name());
                        response.putExtra(Audio535396_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(response);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (Audio535396_PlaylistManager.ACTION_EXPAND.equals(action)) {
                // EXPAND needs currentPlaylist; without it the request ends in ERROR_EXPANDING
                // with neither filename nor id in the broadcast.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio535396_PlaylistManager.currentPlaylist;
                Playlist expandedP = null;
                String id = (playlist == null ? null : playlist.id);
                if (playlist != null) {
                    String filename = null;
                    boolean saveAfter = false;
                    // The four array ids default to 0, which is not a valid resource id, so
                    // getStringArray throws unless the request carries all four.
                    int fileArrayResId = workIntent.getIntExtra(Audio535396_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titleArrayResId = workIntent.getIntExtra(Audio535396_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descArrayResId = workIntent.getIntExtra(Audio535396_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeArrayResId = workIntent.getIntExtra(Audio535396_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = workIntent.getStringExtra(Audio535396_PlaylistManager.EXTRA_FILENAME);
                    // A missing filename still passes this test, since null is not equal to the
                    // empty string; savePlaylist then rejects it with ERROR_SAVING.
                    if (
                            !"".equals(filename)
                            && workIntent.getBooleanExtra(Audio535396_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)
                    ) {
                        saveAfter = true;
                    }
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Metadata is copied from the current playlist onto the expander
                            // before addTracks, and build produces the expanded playlist.
                            this.expander = new PlaylistExpander(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] audioFiles = resources.getStringArray(fileArrayResId);
                                String[] titles = resources.getStringArray(titleArrayResId);
                                String[] descriptions = resources.getStringArray(descArrayResId);
                                String[] trackTypes = resources.getStringArray(typeArrayResId);
                                PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.description = playlist.description;
                                playlistExpander.source = playlist.source;
                                playlistExpander.author = playlist.author;
                                playlistExpander.genre = playlist.genre;
                                playlistExpander.folder = playlist.folder;
                                expandedP = playlistExpander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Expander cancellation is checked before the result, so a built expandedP is
                    // dropped and currentPlaylist stays unchanged.
                    if (
                            this.expander != null
                            && this.expander.isCancelled()
                    ) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, id);
                    } else if (expandedP != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first, then currentPlaylist is replaced and
                        // EXPANDED is broadcast. The optional save runs last, so receivers get
                        // EXPANDED before SAVED or a save error.
                        AudioService.onPlaylistExpanded(expandedP);
                        if (expandedP != null) {
                            Intent response = new Intent();
                            response.setAction(Audio535396_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio535396_PlaylistManager.currentPlaylist = expandedP;
                            response.putExtra(Audio535396_PlaylistManager.EXTRA_PLAYLIST_ID, expandedP.id);
                            this.broadcastManager.sendBroadcast(response);
                        }
                        if (saveAfter) {
                            this.savePlaylist(expandedP, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (Audio535396_PlaylistManager.ACTION_SAVE.equals(action)) {
                String filename = null;
                // SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
                // turns a null playlist or filename into ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                filename = workIntent.getStringExtra(Audio535396_PlaylistManager.EXTRA_FILENAME);
                this.savePlaylist(Audio535396_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable, and the
     * status records which case it was. Cancelled or failed loads leave the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        this.loader = new PlaylistLoader();
        if (this.loader != null) {
            try {
                // now is taken before load, so age is measured from when this request started, not
                // from when reading finished.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (
                        this.loader.isCancelled()
                        || this.loader.isFailed()
                ) {
                    // nothing to return
                } else {
                    // Example: timestamp 1000 and now 5000 give an age of 4000, which is fresh
                    // under an 86400000 limit. A timestamp later than now gives a negative age,
                    // which counts as stale unless maxAgeMilliSecs is 0 or less.
                    long age = now - this.loader.timestamp;
                    if (
                            maxAgeMilliSecs <= 0L
                            || (
                                    age >= 0L
                                    && age <= maxAgeMilliSecs
                            )
                    ) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fne) {
                // FileNotFoundException is caught before the wider IOException, of which it is a
                // subclass, so a missing file maps to NOT_FOUND rather than ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Saves through a new PlaylistLoader that wraps the playlist. This also replaces this.loader,
     * so a CANCEL arriving during the save marks this saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (
                playlist != null
                && filename != null
                && !"".equals(filename)
        ) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent response = new Intent();
                    response.setAction(Audio535396_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra(Audio535396_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(response);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = this.getSharedPreferences(Audio535396_PlaylistManager.SP_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(Audio535396_PlaylistManager.SP_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status instead of the in-memory field, so it works without a service
     * instance; it returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = wrapper.getSharedPreferences(Audio535396_PlaylistManager.SP_NAME, Context.MODE_PRIVATE);
        if (
                sp != null
                && sp.contains(Audio535396_PlaylistManager.SP_KEY_STATUS)
        ) {
            storedStatus = PlaylistStatus.valueOf(sp.getString(Audio535396_PlaylistManager.SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent response = new Intent();
        response.setAction(Audio535396_PlaylistManager.ACTION_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(Audio535396_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            response.putExtra(Audio535396_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            response.putExtra(Audio535396_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(response);
    }

    /**
     * Every ACTION_ constant starts with this prefix, so other classes can build the request and
     * broadcast action strings from it.
     */
    public static String getActionPrefix() {
        return Audio535396_PlaylistManager.ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio535396_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio535396_PlaylistManager.currentPlaylist;
    }

    /**
     * These checks go through getStatus, so they reflect the last value setStatus wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = Audio535396_PlaylistManager.getStatus(wrapper);
        return (
                storedStatus == PlaylistStatus.LOADING
                || storedStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = Audio535396_PlaylistManager.getStatus(wrapper);
        return (
                storedStatus == PlaylistStatus.SAVING
                || storedStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus storedStatus = Audio535396_PlaylistManager.getStatus(wrapper);
        return (storedStatus == PlaylistStatus.EXPANDING);
    }

}
