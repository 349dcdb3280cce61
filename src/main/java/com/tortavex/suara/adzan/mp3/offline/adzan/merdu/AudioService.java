package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.AdvanceReason;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistShuffleMode;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.RepeatMode;

import java.io.File;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind with audio.action.START, hand
 * over their playlist with setPlaylist and send the play, pause, stop, prev and next actions by
 * startService. Every change is reported by local broadcast with CATEGORY_DEFAULT. While a track
 * is preparing or playing the service runs in the foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.";

    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The shared cache file the screens open in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static hooks; main thread only. */
    private static AudioService instance;

    /**
     * Track played when the playlist awaited for a PLAY with PLAYLIST_ID arrives, if auto-start is
     * on. Screens reset it to 0 and turn auto-start off when they hand over their own playlist.
     */
    public int startTrackIndex;

    private boolean autoStart;
    private String pendingPlaylistId;
    private String pendingTitle;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * Gives up the awaited playlist when its manager reports PLAYLIST_NOT_LOADED.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcastManager.unregisterReceiver(this);
            if (pendingPlaylistId != null) {
                pendingPlaylistId = null;
                pendingTitle = null;
                autoStart = false;
                sendError(getString(R.string.error_no_playlist));
            }
        }
    };

    /**
     * Called by a playlist manager's worker thread after a fresh load.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called by a playlist manager's worker thread with the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Hands a playlist with tracks to the running service when it waits for that playlist id.
     */
    private static void deliver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.size() > 0 &&
                        playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(playlist);
                    if (service.autoStart) {
                        service.autoStart = false;
                        service.play(service.startTrackIndex);
                    }
                }
            }
        });
    }

    /**
     * Absolute path of the downloaded copy of url in the shared cache, or null.
     */
    static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (url != null && cache != null && cache.isCached(url)) {
            String path = cache.getPath(url);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Playback",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            // The screens' play button sends their cursor, -1 before any track is chosen: track 0.
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // A PLAY for a playlist the service does not hold waits for its manager to load it.
            if (playlistId != null && loadIntent != null &&
                    (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTitle = intent.getStringExtra(EXTRA_TITLE);
                startTrackIndex = index;
                autoStart = true;
                String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                if (managerPrefix != null) {
                    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.unregisterReceiver(managerReceiver);
                    broadcastManager.registerReceiver(managerReceiver, filter);
                }
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                load(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(AdvanceReason.MANUAL);
                load(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new BoundServiceHolder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (state == PlaybackState.Stopped) {
            stopSelf();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(managerReceiver);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Actions

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // Playlist and modes

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes over the playback state; a replaced one is marked Stopped.
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public PlaylistShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : PlaylistShuffleMode.SEQUENTIAL;
    }

    // State

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * True while a track is being prepared: playback has started but no sound plays yet.
     */
    public boolean isStarted() {
        return state == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while playing from a URL, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The item last played; AudioItem.empty() before any.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    /**
     * The current track's title (its URL when untitled), the awaited track's title, or the
     * no-track text.
     */
    public String getNowPlayingText() {
        if (currentItem != null) {
            return (currentItem.title != null && currentItem.title.length() > 0) ?
                    currentItem.title : currentItem.url;
        }
        return (pendingTitle != null) ? pendingTitle : getString(R.string.no_track);
    }

    /**
     * Milliseconds played, or -1 when unknown.
     */
    public int getPosition() {
        return (prepared && state != PlaybackState.Stopped) ? player.getCurrentPosition() : -1;
    }

    /**
     * Track length in milliseconds, or -1 when unknown.
     */
    public int getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    // Playback

    /**
     * Resumes the paused track at index or keeps a preparing or playing one; any other track
     * starts from the beginning.
     */
    private void play(int index) {
        if (playlist != null && playlist.isValidIndex(index) && player != null &&
                AudioItem.isSameTrack(playlist.getItem(index), currentItem) &&
                state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            load(index);
        }
    }

    /**
     * Prepares the track at index from the playlist folder's assets, the cache or its URL.
     */
    private void load(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        pendingTitle = null;
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        try {
            String cachedPath = getCachedPath(currentItem.url);
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(
                        Playlist.assetPath(playlist.folder, currentItem.url));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist advances by its repeat and shuffle modes; playback stops when it has no next
     * track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.advance(AdvanceReason.COMPLETED)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * Stops and reports the current track as unplayable.
     */
    private void fail() {
        stop();
        sendError(getString(R.string.unable_to_play_track, getNowPlayingText()));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Records and broadcasts the state, and keeps the service in the foreground while a track is
     * preparing or playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }

        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(getNowPlayingText())
                    .setOngoing(true)
                    .build());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }

        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }
}
