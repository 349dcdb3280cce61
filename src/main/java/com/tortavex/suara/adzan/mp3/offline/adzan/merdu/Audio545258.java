/*
 * Runs a screen that lists one playlist of audio tracks, plays them through a bound AudioService
 * and shows their download state from a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio545258_PlaylistManager to load or expand it.
 * The finished playlist comes back as a local broadcast to PlaylistManagerReceiver, which installs
 * it, hands it to the service when they agree and redraws the list. onStart binds both services
 * and registers the receivers that onStop removes again, and service broadcasts then drive the
 * seek bar, times, title and play/pause buttons. Track info runs through managed dialogs:
 * showDialog(3) shows progress, onPrepareDialog starts a load task, and showTrackInfo fills the
 * fields behind dialog 2.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioService.PlaybackState;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.CacheItem.CacheState;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.AdvanceReason;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistBuilder;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistShuffleMode;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.PlaylistSource;
import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and indicators, and it receives
 * the list adapter's track click and long-click callbacks.
 */
public class Audio545258
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackLongClickListener {

    /**
     * Static, so every instance starts its five menu flags from the same value; the instance flags
     * copy it at construction, so a later change affects only activities created afterwards.
     */
    private static boolean defaultEnabled = true;
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share action; when true, the action is
     * forced into the toolbar with the share icon.
     */
    private boolean shareActionEnabled = defaultEnabled;  // R.menu.audio_list_options_menu id.share

    /**
     * Shared across instances and consulted by isParentReachable for the up-navigation check.
     */
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    /**
     * Set true when the activity hands over a non-configuration instance and set false again in
     * each onPause.
     */
    private boolean retaining;
    /**
     * Fetched in onCreate, before onStart registers any receiver through it; all service
     * broadcasts this screen reacts to are local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and clears it, so onStart does not
     * register the same receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects; playTrackAt
     * reads it to choose between binding again and just refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued so onStart does not issue a second bind while the first is still
     * connecting; onStop resets it only when the connection had completed.
     */
    private boolean bindRequested = false;
    /**
     * Holds the result of bindService rather than waiting for the connection, so it is true as
     * soon as the bind was accepted; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * The visibility the blinker applies on its next tick; the runnable flips it after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The reconciliation run started by startCacheSync; a new run is created only when none exists
     * or the last one finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingDialogTask;

    // Theme
    int themeColor = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so repeated indicator taps update a single Toast rather than
     * creating a new one each time.
     */
    private Toast toast = null;

    // Menus
    private MenuItem refreshMenuItem;

    // Screen rotation
    private int rotation = -1;

    // Toolbar color

    private int toolbarColor;

    // Track info

    private View trackInfoView;
    /**
     * These fields hold what dialog 2 shows. onSaveInstanceState stores them under keys named for
     * other sections: the genre under TrackInfoYear, the comment under TrackInfoShoutcast and the
     * URL under TrackInfoDescription, and onCreate reads them back under the same keys, so a key
     * must change on both sides at once.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoComment;
    String infoUrl;
    /**
     * Scroll offset of the info dialog; onSaveInstanceState captures it only while the dialog is
     * showing, and refreshTrackInfoViews reapplies it after a layout pass.
     */
    int trackInfoScrollY;

    /**
     * True from the moment showTrackInfo fills the fields until dialog 2 is closed;
     * refreshTrackInfoViews draws nothing while it is false.
     */
    boolean trackInfoLoaded;
    /**
     * The item whose info is loading; non-null means the progress dialog is waiting. It is
     * parcelled into the saved state, and onCreate takes its presence as a sign that a load was
     * under way and reloads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info load; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    LoadTask metadataTask;
    /**
     * A live item whose URL equals this value is shown with empty station metadata instead of
     * starting a new load. volatile makes a write from another thread visible to the UI thread;
     * the value is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Player and current position display

    private SeekBar seekBar;
    /**
     * The time and title views are looked up lazily on first use and cached; onStop drops
     * trackTitleView and seekBar so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Found lazily by onCreate and updatePlayPauseButtons; once both exist, exactly one of them is
     * visible after updatePlayPauseButtons runs.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tint for active controls and indicators; applyColors replaces it from the toolbar theme or
     * the toolbar swatch.
     */
    private int shuffleActiveColor = 0xDFFFFFFF;
    /**
     * Tint for indicators in their off state; applyColors derives it from the active color.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Mirror of the title view text, set by setTrackTitle even when the view is missing. It
     * survives recreation in the bundle and is compared with the no_track string to decide whether
     * the service's now-playing text may overwrite it.
     */
    private String statusText;

    // Playlist loading

    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * resets it, and onServiceConnected or refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; it is reset to -1
     * once acted on so a reconnection does not play it again.
     */
    private int autoPlayTrack = -1;

    // Pending WRITE_EXTERNAL_STORAGE / WRITE_SETTINGS request

    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType holds 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRequestCode holds the playlist index taken from the context menu item. Both are -1
     * when no request is pending, and the paths that end a request reset them together.
     */
    private int pendingRequestCode = -1;

    // Refresh action
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is created, and the flag is kept in the saved
     * state.
     */
    private boolean startProgressFlag;

    /**
     * Builds share text for an item. Title "A" with album "B" and year "2000" gives "A (B, 2000)".
     * Artist "C" alone gives "A (C)". A title without metadata gives "A". A shareable item appends
     * its URL after a space. Without a title, only the URL is used. The result goes through the
     * listening_to format; with neither title nor URL, or for a null item, it is empty.
     */
    private String nowListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            boolean hasAlbum, hasArtist, hasYear;

            final String title = item.title;

            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String metadata = title + " (";

                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    }
                    else {
                        if (hasYear) {
                            metadata += year;
                        }
                    }

                    text = metadata + ")";
                } else {
                    text = title;
                }

                if (item.isShareable()) {
                    final String url = item.url;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += url;
                }
            }
            else {
                final String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The listening_to format is applied only to non-empty text, so callers can test for an
        // empty result and substitute their own fallback, as both share paths do.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs the storage-permission step of setting a sound. It records type and requestCode first,
     * because the permission result arrives later in onRequestPermissionsResult, which reads
     * pendingRequestCode. When permission is missing it either shows a rationale dialog or
     * requests it directly with type as the request code. When already granted it sets the sound
     * at once: type 2 with requestCode 5 calls setAsSound(5, TYPE_NOTIFICATION).
     */
    private void requestWriteAndSet(int type, int requestCode) {
        pendingPermissionType = type;
        pendingRequestCode = requestCode;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog attaches this one listener to both buttons, so which decides:
                // OK goes on to the system request, while Cancel or any other button drops the
                // pending request.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio545258.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingRequestCode = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        handler, cancelHandler);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Returns without clearing the pending fields, since the request stays open until the
            // dialog or the permission result ends it.
            return;
        }

        // Types outside 1 to 3 set nothing but still clear the pending request below.
        switch (type) {
            case 1:
                setAsSound(requestCode, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(requestCode, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Starts the playlist manager's LOAD action for this screen's JSON file with the max age as an
     * extra; the outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 0 while track info is showing or loading, and
     * DateUtils.DAY_IN_MILLIS, 86,400,000 ms, otherwise.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.LOAD", null,
                this, Audio545258_PlaylistManager.class);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio545258_playlist.json");
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

        startService(intent);
    }

    /**
     * Receives the result of an info load and hands it to dialog 2. The task and pending item are
     * cleared at once, so a later progress cancel or state save does not act on a finished load,
     * and the view work is posted to handler. The posted step removes progress dialog 3, fills the
     * info fields, marks them loaded and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty metadata that onPrepareDialog passes for a repeated live URL is
                    // recognised by reference and treated like null, so it yields no station
                    // lines.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        final String br = System.getProperty("line.separator");

                        // Now-playing text goes after a blank line: title X with now-playing Y
                        // gives X, two line separators, then Y.
                        if (metadata.getNowPlaying().length() > 0) {
                            infoTitle =
                                    item.title + br + br + metadata.getNowPlaying();
                        } else {
                            infoTitle = item.title;
                        }

                        // No station-lines field on this screen: the station lines go into
                        // infoComment (shown under the Comment heading), which the helpers
                        // leave empty for tracks without station info.
                        infoComment =  getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + br +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + br +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + br +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + br +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        infoTitle = item.title;
                        infoComment = "";
                    }

                    // Artist, album and genre are emptied for every item shown through this
                    // method, so refreshTrackInfoViews hides those three sections.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";
                    // The link section shows the track url, as the helpers fill it.
                    infoUrl = item.url;
                    // Freshly loaded info opens at the top; only an offset restored from the saved
                    // state scrolls the dialog elsewhere.
                    trackInfoScrollY = 0;

                    Audio545258.this.trackInfoLoaded = true;

                    // showDialog(2) builds the dialog on first use and runs onPrepareDialog each
                    // time, which draws the fields just set.
                    Audio545258.this.showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button and keeps whatever drawable it has; SEQUENTIAL and any other
     * mode put back the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(PlaylistShuffleMode mode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then to the
     * indicator and the preferences, and shows toast text when given. The menu passes null for
     * toast, while the indicator button passes a message.
     */
    private void setShuffleMode(PlaylistShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() :
                null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == PlaylistShuffleMode.SHUFFLE) {
                // Don't shuffle if playlists have the same tracks
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode is stored by its enum name under PLAYLIST_MODE and read back with valueOf in
        // getSavedShuffleMode, so renaming a constant makes a previously stored value throw
        // IllegalArgumentException there.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK switches to the repeat-one
     * icon with the active tint, and ALL_TRACKS uses the plain icon with the active tint; any
     * other value is drawn like OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service before the local playlist, then updates the indicator and the
     * REPEAT_MODE preference, which getSavedRepeatMode reads back by enum name; toast text is
     * shown only when non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * backing out or tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is this
     * screen's; otherwise play is shown. With the service playing another screen's playlist,
     * playing is true but play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPlay = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Runs the write-settings step before the storage step. It records type and requestCode, then
     * asks for confirmation; OK opens the system's manage-write-settings screen for this package
     * with request code 50, and onActivityResult continues from there. Cancel, back or tapping
     * outside drops the pending request.
     */
    private void requestWriteSettingsAndSet(int type, int requestCode) {
        pendingPermissionType = type;
        pendingRequestCode = requestCode;

        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tortavex.suara.adzan.mp3.offline.adzan.merdu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingRequestCode = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                handler, cancelHandler);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's track position.
     * When the service's playlist differs from the activity's and is not the same as the new one
     * either, the method returns without touching the service, so a playlist from elsewhere keeps
     * playing. Otherwise the new playlist takes the service's current index and playback state
     * before setPlaylist replaces the service's copy. In the receiver calls, this.playlist and the
     * argument are the same object.
     */
    private void applyPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service's own index is applied to the new playlist unchanged when its
                    // entry is the service's current item. Otherwise the item is searched: if it
                    // sits at index 6 of the new list, indexOf returns 6 and that becomes the
                    // current index; with no match by item or by URL the index stays -1.
                    int index = servicePlaylist.getCurrentIndex();

                    // Locate the service's current item in the new playlist, by item, then by URL.

                    if (index == -1 ||
                            !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.url);
                            }
                        } else {
                            index =  -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves its current index as
                    // it was loaded.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so savePlaylistPosition
                // stores what the service is actually doing.
                playlist.playbackState = audioService.getPlaybackState();
            }

            // Runs whenever both the service and the playlist exist, including when the service
            // had no playlist yet; startTrackIndex is reset to 0 here as after the other
            // setPlaylist calls.
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the Toast is created on first use with empty text and reused
     * afterwards.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Tints the player controls and indicators. A primaryColor of -1 means derive the active color
     * from the toolbar theme, and an opaque white argument is the same int, so it takes that path
     * too. If no toolbar theme resolves, the active color keeps its previous value. The inactive
     * color equals the active one unless a theme resolves, in which case ThemeUtils.adjustColor
     * derives it.
     */
    private void applyColors(int primaryColor) {
        if (primaryColor == -1) {
            int id = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (id != 0) {
                primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, id));
                shuffleActiveColor = primaryColor;
            }
        } else {
            shuffleActiveColor = primaryColor;
        }

        inactiveColor = shuffleActiveColor;

        int id = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor =
                    ThemeUtils.adjustColor(
                            ThemeUtils.loadTheme(this, id), shuffleActiveColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

        view = (ImageView) findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(shuffleActiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView icon =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(shuffleActiveColor);
        }

    }

    /**
     * Builds the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running load; since it is removed with removeDialog, it is rebuilt on each
     * showDialog(3). Dialog 2 is built once around an inflated info layout and refilled by
     * onPrepareDialog each time it is shown. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Without a running task, cancelling only closes the dialog and
                                // leaves pendingItem as it was.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    Audio545258.this.removeDialog(3);
                                }
                            }
                        });

                dialog = progressDialog;
                break;

            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
                // dialog's views later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // This screen shows genre, comment and link in the year, station and
                // description sections, each under its own heading.
                ((TextView) trackInfoView.findViewById(R.id.year_heading))
                        .setText(R.string.track_info_genre);
                ((TextView) trackInfoView.findViewById(R.id.shoutcast_heading))
                        .setText(R.string.track_info_comment);
                ((TextView) trackInfoView.findViewById(R.id.description_heading))
                        .setText(R.string.track_info_link);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder = builder.setTitle(R.string.audio_context_menu_track_info);
                builder = builder.setView(trackInfoView);
                builder = builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear trackInfoLoaded. That flag decides
                                // whether onSaveInstanceState keeps the scroll offset and whether
                                // onCreate loads with a max age of 0.
                                trackInfoLoaded = false;
                            }
                        });
                builder = builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoLoaded = false;
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Starts work each time a dialog is about to show. For dialog 3 the load depends on the
     * pending item: a live stream loads station metadata from its URL unless isNewHtml rejects the
     * URL, a bundled asset is opened as a file descriptor for ArtworkLoadTask, and anything else
     * goes to FileInfoTask by URL. With no pending item an error task is posted. Dialog 2 only
     * redraws its views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;

                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;

                            Audio545258_StationInfoListener loadListener = new Audio545258_StationInfoListener(this, item);
                            metadataTask = new MetadataLoadTask(loadListener);
                            metadataTask.execute(item.url);
                        } else {
                            // Passing ShoutcastMetadata.empty() makes showTrackInfo show the title
                            // alone with no station lines, without a network load.
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        Audio545258_TrackInfoLoadListener loadListener = new Audio545258_TrackInfoLoadListener(this, item);

                        if (item.isAsset()) {
                            metadataTask = new ArtworkLoadTask(loadListener);

                            try {
                                String assetPath = item.url;
                                // Asset tracks are opened under the playlist folder. Folder
                                // "sounds" with url "a.mp3" opens "sounds/a.mp3". A null or empty
                                // folder uses the url alone. After a rotation during the load, the
                                // restored dialog 3 can come before the playlist.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + '/' + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                metadataTask.execute(afd);
                            } catch (IOException e) {
                                // An asset that cannot be opened still ends the wait through
                                // Audio545258_TrackInfoReadyTask, without metadata.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio545258_TrackInfoReadyTask(this, item));
                                }
                            }
                        }
                        else {
                            metadataTask = new FileInfoTask(loadListener);
                            metadataTask.execute(item.url);
                        }
                    }
                } else {
                    // Posted rather than run inline, so it runs after onPrepareDialog returns and
                    // the dialog has been set up.
                    if (handler != null) {
                        handler.post(new Audio545258_TrackInfoErrorTask(this));
                    }
                }

                break;

            case 2:
                refreshTrackInfoViews();
                break;

            default:
                break;
        }
    }

    /**
     * Fills dialog 2's views from the trackInfo fields; does nothing before dialog 2 exists.
     */
    void refreshTrackInfoViews() {
                // A missing or empty title falls back to the track_has_no_title text. Each of the
                // five sections below shows its heading, divider line and text when its field is
                // non-empty, and hides all three otherwise.
                if (trackInfoLoaded && trackInfoView != null) {
                    TextView view =
                            (TextView) trackInfoView.
                                    findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText(
                                (infoTitle != null && infoTitle.length() > 0) ?
                                        infoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);

                    view = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);

                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);

                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoGenre != null && infoGenre.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoGenre);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoComment != null && infoComment.length()  > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoComment);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);

                    view = (TextView) trackInfoView.
                            findViewById(R.id.description_text);
                    if (infoUrl != null &&
                            infoUrl.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(infoUrl);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; it is applied only inside the link branch, so with an empty
                            // URL the saved offset is not reapplied.
                            final ScrollView scrollView = (ScrollView) (trackInfoView.
                                    findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                }
    }

    /**
     * Finishes the storage-permission request: codes 1 to 3 are the types requestWriteAndSet used
     * as request codes, and the sound is set for pendingRequestCode only when the first result is
     * a grant. A denial or an empty result array sets nothing. The pending fields are cleared
     * afterwards in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        pendingPermissionType = -1;
        pendingRequestCode = -1;
    }

    /**
     * Finishes the write-settings step. The result code is not used; the permission is queried
     * again, and when it is now granted and a request is pending, the storage step runs next.
     * Without the permission the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingRequestCode != -1) {
                    requestWriteAndSet(pendingPermissionType, pendingRequestCode);
                }
            } else {
                pendingPermissionType = -1;
                pendingRequestCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isParentReachable(this, "material");
    }

    /**
     * Handles the player controls. Play hands the service this screen's playlist and starts it at
     * the local current index, or at 0 without a playlist. Pause and stop forward to the service.
     * Previous and next move the service when it plays this playlist, and otherwise move only the
     * local cursor and redraw the rows. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play replaces whatever playlist the service held with this one, even one
                    // started from another screen.
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());

                    intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggling starts from the saved preference rather than the playlist field, so
                // indicator, menu and stored mode follow one value.
                PlaylistShuffleMode mode = getSavedShuffleMode();

                if (mode == PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getSavedRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets up the controls and list, restores dialog and player state, then obtains the playlist.
     * When the playlist manager is idle, an expandable playlist is requested from it and arrives
     * later by broadcast, while a plain one is built from the resource arrays and shown at once.
     * When the manager is busy, its broadcast brings the playlist, and the refresh spinner starts
     * if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio545258_activity_title);

        // Music controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) lets the inflated controls keep the id given in their own
        // layout; if inflation yields nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Media buttons
        ImageButton button =
                (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Indicator buttons
        button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        boolean trackInfoPending = false;

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // audio_main must contain a RecyclerView with id recycler; this method and later ones
        // dereference recyclerView directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Theme

        if (themeColor == -1) {
            // themeColor is later passed to AppColors.getShareText for the fallback text in both
            // share paths.
            themeColor = AppColors.getThemeColor(this);
        }

        if (savedInstanceState != null) {

            // Active dialogs

            trackInfoLoaded = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");

            // A restored pending item sets trackInfoPending, which makes the playlist load below
            // use a max age of 0.
            pendingItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoGenre = savedInstanceState.getString("TrackInfoYear");
            infoComment = savedInstanceState.getString("TrackInfoShoutcast");
            infoUrl = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Player

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu

            startProgressFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch intent

        Intent intent = getIntent();
        if (intent != null) {
            // A missing AutoPlayTrack extra gives -1, which leaves autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Playlist

        autoPlayPending = false;

        // Checking the manager's state first keeps a second load or expansion from starting while
        // one is still running.
        if (!Audio545258_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio545258_track_types, R.array.Audio545258_track_files);
            if (playlistExpandable) {
                // Start loading expanded playlist

                needRefresh = true;

                // While track info is showing or loading, 0 is passed as the max age; otherwise
                // one day, 86,400,000 ms.
                loadPlaylist((trackInfoLoaded || trackInfoPending) ?
                        0 : DateUtils.DAY_IN_MILLIS);

            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);

                builder.key = "Audio545258/playlist_975852_622955_545258";
                builder = builder.withTracks(this, R.array.Audio545258_track_files,
                        R.array.Audio545258_track_titles, R.array.Audio545258_track_descriptions,
                        R.array.Audio545258_track_types) ;
                builder.source = PlaylistSource.AUTOMATIC;
                // The built playlist takes the saved shuffle and repeat modes, so a rebuilt
                // playlist keeps the user's choices.
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The class name serves as the playlist id; expandPlaylist uses the same id and
                // key, so the expanded playlist matches the one built here.
                builder.id = getClass().getName();

                playlist = builder.build();

                // The adapter is created now; syncing with the service waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // After a recreation the saved flags are kept; on a fresh start the expandable flag is
            // computed again here and needRefresh follows it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio545258_track_types, R.array.Audio545258_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio545258_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme-derived colors apply first; onToolbarSwatchReady may recolor the controls later.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Connects each time the activity becomes visible: binds the audio service unless a connection
     * exists or is pending, registers the audio, ringtone and playlist receivers, and binds the
     * cache service with its receiver. updatePlaybackUi runs before the bind completes, so until
     * onServiceConnected the controls show the stopped state unless an earlier audioService
     * reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent intent;
        IntentFilter filter;

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            // The bind intent carries the START action and player type 0 as extras for the
            // service's bind.
            intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            filter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.STATE_CHANGED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.POSITION_CHANGED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.TRACK_CHANGED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // The cache service keeps the download states that the rows show.
        if (!cacheBound) {
            // A refused bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            filter = new IntentFilter(AudioCacheService.BC_ACTION_LOADED);
            filter.addAction(AudioCacheService.BC_ACTION_STATUS_CHANGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position and playback state are stored on every pause, so they survive the activity
     * being killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retaining = false;
    }

    /**
     * Cancels the info load with interruption and drops the pending item and the service
     * reference; when the activity is being recreated, onSaveInstanceState has already stored the
     * pending item by this point.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the dialog, menu, playlist and player state that onCreate reads back. The scroll
     * offset is captured from the dialog only while it is showing; otherwise no TrackInfoScrollY
     * is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Active dialogs

        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoLoaded);
        if (trackInfoLoaded && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoGenre);
        bundle.putString("TrackInfoShoutcast", infoComment);
        bundle.putString("TrackInfoDescription", infoUrl);

        // Menu

        bundle.putBoolean("StartProgressWhenActionReady", startProgressFlag);
        bundle.putBoolean("NeedRefreshAction", needRefresh);

        // Playlist

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Player

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On coming back from stopped with an expandable playlist, the manager's status decides the
     * follow-up: EXPANDED runs a new expansion and SAVED reloads the file with a day's max age;
     * other statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            final PlaylistStatus status = Audio545258_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds the audio service if the connection completed,
     * unregisters the receivers, unbinds the cache service, drops cached views and stops the
     * spinner. A bind that was requested but never connected is not unbound here, and
     * bindRequested stays true.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio545258_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Release cached views
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }
    /**
     * The share action is forced into the toolbar with its icon when enabled and removed
     * otherwise. The refresh item is kept only when needRefresh is set, which gives the spinner an
     * item to expand; a spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressFlag) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items to match the saved modes each time the menu opens; SEQUENTIAL checks
     * the off item and any other shuffle mode checks the on item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                PlaylistShuffleMode mode = getSavedShuffleMode();

                menuItem = subMenu.findItem(
                        (mode == PlaylistShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getSavedRepeatMode();

                int id;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu. Items answered with handled false go on to the superclass, and the
     * share intent is started only when the item ends up handled. The shuffle items always pass
     * through; the repeat items pass through only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();

        Intent intent = null;

        if (id == R.id.refresh) {
            savePlaylistPosition();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String header = "";

            // Share text comes from the service when it has a track: now-playing text Y with a
            // shareable URL U gives the listening_to text for Y, a space, then U, and the no_track
            // text is not shared. Without a service track, the local current item is described by
            // nowListeningText, and an empty result falls back to AppColors.getShareText.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    header = getString(R.string.listening_to, nowPlayingText);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isShareable()) {
                    if (header.length() > 0) {
                        header += " ";
                    }
                    header += item2.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                header = nowListeningText(playlist.getCurrentItem());
            }
            if (header.length() == 0) {
                header = getString(R.string.listening_to,
                        AppColors.getShareText(this, themeColor));
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, header);
        } else if (id == R.id.stop) {
            if (audioService != null) {
               startService(new Intent(audioService.getStopAction(), null,
                       this, audioService.getClass()));
            }
        } else if (id == R.id.shuffle_mode_off) {
            // handled false lets the superclass see the item as well; the local intent is null
            // here, so nothing extra is started.
            setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(PlaylistShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        if (handled) {
            if (intent != null) {
                startActivity(intent);
            }
        }

        return handled;
    }

    /**
     * Builds a row's context menu for a valid index: track info in group 6, ringtone in group 1
     * when isPhoneDevice agrees, notification in group 2, alarm in group 3 and share in group 4,
     * each when enabled. Every item's id is the row index, which onContextItemSelected reads back
     * as the playlist position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneDevice()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as the playlist index. Groups 1 to 3 run the
     * permission steps before setting a sound, 4 shares, 6 shows track info, 14 and 15 play, 16
     * and 17 pause or stop the current track, 18 restarts it, 12 and 11 download, 13 cancels a
     * download and 19 deletes the cache entry. Cases that break out of the switch still return
     * true, while an id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // When settings may be written, the storage step follows directly; otherwise
                    // the write-settings step runs first and onActivityResult continues into the
                    // storage step.
                    if (canWriteSettings()) {
                        requestWriteAndSet(1, id);
                    } else {
                        requestWriteSettingsAndSet(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(2, id);
                    } else {
                        requestWriteSettingsAndSet(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(3, id);
                    } else {
                        requestWriteSettingsAndSet(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        final AudioItem playlistItem = playlist.getItem(id);

                        if (playlistItem != null) {
                            String text = nowListeningText(playlistItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppColors.getShareText(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null) {
                        playlistItem.source.isLive();
                        // pendingItem must be set before showDialog(3). onPrepareDialog reads it
                        // to start the metadata load, and posts Audio545258_TrackInfoErrorTask when
                        // it is null.
                        pendingItem = playlistItem;
                        Audio545258.this.showDialog(3);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService != null && playlist != null) {
                    // Pausing acts only when the service plays this playlist and the row is its
                    // current track; otherwise the case breaks and nothing is sent.
                    if (!(playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))) {
                        break;
                    }
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (!(playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))) {
                        break;
                    }
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    // For the playing row the service seeks back to 0 and the download progress
                    // resets; for any other row only the download progress resets, and only while
                    // the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            final String url = playlist.getUrlAt(id);

                            cacheService.setDownloadProgress(url, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        final String url = playlist.getUrlAt(id);

                        cacheService.setDownloadProgress(url, 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);

                    // Downloads are refused for live sources and for items that are not
                    // downloadable. A bound cache service queues the URL directly; otherwise the
                    // service is started with a DOWNLOAD intent and autoplay off.
                    if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(playlistItem.url);
                            return true;
                        } else {
                            intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", playlistItem.url);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY", false);

                            startService(intent);

                            return true;
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null && playlistItem.isDownloadable() &&
                            !playlistItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in their extras would otherwise match
                        // and reuse one intent.
                        int notificationId = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String title = playlistItem.title;
                        Intent playIntent =
                                new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.audio.action.PLAY",
                                        null, Audio545258.this, AudioService.class);
                        playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE",
                                0);

                        if (playlist != null) {
                            playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio545258_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TITLE",
                                    title);
                        }

                        // The play intent also carries a second PendingIntent for the playlist
                        // manager's load of this screen's JSON file, with its own fresh request
                        // code, beside the playlist id and manager prefix.
                        final Intent loadIntent =
                                Audio545258_PlaylistManager.createLoadIntent(Audio545258.this,
                                        "Audio545258_playlist.json");
                        playIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio545258.this,
                                        IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        // FLAG_IMMUTABLE keeps whoever fires the PendingIntent from filling in or
                        // changing its extras.
                        PendingIntent pendingIntent = PendingIntent.getService(Audio545258.this,
                                notificationId, playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly with the
                            // play PendingIntent; otherwise the service is started with a DOWNLOAD
                            // intent, autoplay on and the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.url,
                                        false, true, pendingIntent);
                            } else {
                                intent =
                                        new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", playlistItem.url);
                                intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY", true);
                                intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    final AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.url);
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(id);

                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(playlistItem.url);
                            return true;
                        } else {
                            intent =
                                    new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", playlistItem.url);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the string audio_event.
     */
    static private String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio545258_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when the service is known, this screen has a playlist and isSameAs reports them as
     * the same playlist; most playback UI and broadcast handling is gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 Settings.System.canWrite is not available, and the code treats writing as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canChange = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        }

        return canChange;
    }

    /**
     * A null TelephonyManager is treated as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean isPhoneDevice() {
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null ||
                (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise sets
     * startProgressFlag so onCreateOptionsMenu starts it later. The flag is false after a direct
     * start.
     */
    private void startRefreshAnimation() {
        boolean start = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            start = true;
        }

        startProgressFlag = start;
    }

    /**
     * Collapses the action view if the item exists and clears any start still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressFlag = false;
    }

    /**
     * Plays a row. The local current index moves first, even when nothing can play. Playback
     * starts only when the adapter returns an item for the index and a service reference exists:
     * the service gets this playlist and a PLAY intent with the index. If the connection is not
     * live, the same intent is used to bind again and onServiceConnected refreshes the UI;
     * otherwise the UI refreshes now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startTrackIndex = 0;
            audioService.setAutoStart(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(), null,
                            Audio545258.this, audioService.getClass());
            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached view makes updatePlaybackUi take the new now-playing text from
            // the service, since it replaces the title whenever this field is null.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Redraws the player header from the service. When the service plays this playlist, the seek
     * bar is enabled and set to the track's duration and position, the times follow, the title is
     * refreshed when the cached view was cleared, no text is recorded or the text is no_track, and
     * a 1-second progress update is scheduled while playing. Otherwise the header shows a stopped
     * player with no_track and a blinking time, and the rows redraw. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlaybackUi() {

        // Header

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                // Seek Bar
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int position = audioService.getPosition();
                    final String time;

                    // A position of -1 is drawn as 0 on the bar and 0:00 as text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    final int duration = audioService.getDuration();

                    setTotalTime((duration != -1) ?
                            TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; setProgress calls from this class also
                        // reach here with fromUser false and are ignored. The seek is sent only if
                        // the service still plays this playlist, but the time label follows the
                        // drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying, so a paused service shows play.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                // Indicators

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the position once a second: each run reposts itself while the service is playing,
     * and the chain ends when the service is gone, when onStop has released seekBar, or when
     * playback stops.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Starts blinking only once currentTimeView has been looked up, and makes the view visible so
     * the blink starts from a shown state.
     */
    void startTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies blinkVisible and then flips it, so consecutive ticks alternate visible and
     * invisible.
     */
    private final BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Takes the service from the binder and reconciles playlists. An empty service gets this
     * screen's playlist without autostart, a service holding the same playlist lends its object to
     * this screen so both share one cursor, and a different playlist is left playing. Any pending
     * autoplay then runs, and the indicators redraw from the saved modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the service to return a BoundServiceHolder from its bind.
            BoundServiceHolder binder = (BoundServiceHolder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on this playlist keeps the time steady; an earlier
                // updatePlaybackUi may have started the blink.
                if (isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here shuffling, cursor moves and mode changes on playlist act on the
                    // service's own object.
                    playlist = servicePlaylist; // Use the service's playlist
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) (recyclerView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The launch track takes precedence over autoPlayPending; both are cleared so a
                // later reconnection does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps the last reference and bindRequested stays
            // set.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at the common cache file, this screen's own cache
     * file is merged into it, and a check of file states starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BoundServiceHolder binder = (BoundServiceHolder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio545258_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    /**
     * Checks the cache states against the files and the player, unless a check is running.
     */
    void startCacheSync() {
        if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * The playlist object goes through the manager's static holder, since the SAVE intent carries
     * only the file name; the holder is set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.SAVE", null,
                this, Audio545258_PlaylistManager.class);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio545258_playlist.json");
        Audio545258_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template playlist with
     * this screen's key, id and saved modes is placed in the manager's holder first, the four
     * array ids and the file name go in the intent, SAVE_AFTER_EXPANDING asks for a save
     * afterwards, and the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio545258_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.key = "Audio545258/playlist_975852_622955_545258";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio545258_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio545258_track_files);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio545258_track_titles);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio545258_track_descriptions);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio545258_track_types);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio545258_playlist.json");
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Reconciles cache entries with files on disk and with the player, off the main thread,
     * reading the activity's fields directly. Pinned entries whose file is not kept lose their
     * flag; downloaded entries get the flag when the file exists and fall back to NONE when not.
     * With the audio service known, queued entries are queued again when auto download is on,
     * playing or streaming marks leave rows that are not current, and the current row takes its
     * status from the player. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio545258 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                // The file checks below require keepRemovedFiles, so with that preference off
                // every tracked pinned entry is unflagged and every tracked downloaded entry is
                // reset to NONE.
                boolean keepRemovedFiles = CachePreferences.keepFiles();
                boolean autoDownloadEnabled = CachePreferences.autoDownload();

                if (activity.audioService != null) {
                    boolean isSameAudioPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, items are matched against
                    // AudioItem.empty() instead of the service's current item.
                    currentItem = isSameAudioPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so onStop can end a long run between
                        // entries.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean hasFile =
                                            (keepRemovedFiles &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(
                                                            cacheItem.filePath)).exists()));

                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {

                                    boolean hasFile =
                                            (keepRemovedFiles &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(
                                                            cacheItem.filePath)).exists()));

                                    if (hasFile) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = cacheItem.status;

                                if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                } else if (state == CacheState.PLAYING ||
                                        state == CacheState.STREAMING) {
                                    // A playing or streaming mark left on a row that is not the
                                    // current one, or on any row while the service plays another
                                    // playlist, becomes STOPPED.
                                    if (!isSameAudioPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row's status follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged otherwise.
                            if (isSameAudioPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(
                                                url, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                url, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // No audio service bound

                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    boolean hasFile =
                                            (keepRemovedFiles &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(
                                                            cacheItem.filePath)).exists()));
                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheState.DOWNLOADED) {
                                    boolean hasFile =
                                            (keepRemovedFiles &&
                                                    activity.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    (new File(activity.cacheService.getFilePath(
                                                            cacheItem.filePath)).exists()));
                                    if (hasFile) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }

            // Boxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        /**
         * A cancelled run does not reach onPostExecute, so it does not redraw the rows.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService for the row at currentIndex when every condition holds: external
     * storage mounted, a playlist, a valid index, a non-live source and, for ringtones, a phone
     * device. Each failed condition shows its own toast instead; the service gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int currentIndex, final int type) {
        String message;

        if (Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(currentIndex)) {
                    item = playlist.getItem(currentIndex);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                            message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            // Let SetRingtoneService set the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent. putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.AUDIO_ITEM", item);
                            intent. putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by this screen and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:         resId = R.string.alarm_sound; break;
            default: throw (new IllegalArgumentException("Invalid type: " + type));
        }

        return getString(resId);
    }

    /**
     * Ignores every broadcast while the service is unknown or plays another playlist. State
     * changes update title, buttons, seek bar and blink, then redraw the rows; position broadcasts
     * move the bar, now-playing text updates the title, and errors show their message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.STATE");
                intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send the
                // name of a PlaybackState constant.
                switch (PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, with the time blinking and
                        // reset to 0:00 until playback reports positions.
                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        // A stopped track blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                // Status indicators

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title shows something other than no_track, so a stopped player
                // does not show a stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is checked against the files; the load and every change redraw
            // the rows.
            if (AudioCacheService.BC_ACTION_LOADED.equals(intent.getAction())) {
                startCacheSync();
            }
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists the manager finishes. LOADED and EXPANDED both replace this screen's
     * playlist, apply the saved modes over the loaded ones, hand it to the service through
     * applyPlaylist and redraw; LOADED also saves it back. NOT_LOADED falls back to expanding from
     * resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the
                // previous playlist: true when the service has no playlist or plays the old one.
                final boolean syncWithService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio545258.this.playlist)));
                RepeatMode repeatMode = getSavedRepeatMode();
                PlaylistShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio545258_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio545258.this.playlist = loadedPlaylist;
                    // Saved preferences win over the modes stored with the loaded playlist.
                    Audio545258.this.playlist.repeatMode = repeatMode;
                    Audio545258.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio545258.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Hands the playlist, with the modes just applied, to the manager's SAVE
                    // action.
                    savePlaylist();

                    // A service that had no playlist or played the old one is switched to the new
                    // object, even when applyPlaylist returned early.
                    if (syncWithService) {
                        audioService.setPlaylist(Audio545258.this.playlist);
                        audioService.startTrackIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                                audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean syncWithService =
                        (audioService != null &&
                                (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio545258.this.playlist)));

                final RepeatMode repeatMode = getSavedRepeatMode();
                final PlaylistShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio545258_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Audio545258.this.playlist = loadedPlaylist;
                    Audio545258.this.playlist.repeatMode = repeatMode;
                    Audio545258.this.playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Audio545258.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (syncWithService) {
                        audioService.setPlaylist(Audio545258.this.playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio545258.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, scrolls back to the stored
     * listIndex, and handles pending autoplay. The autoplay track plays only when the service is
     * started, or paused on another playlist; autoPlayTrack is cleared either way, and
     * autoPlayPending is cleared whenever one of the two branches ran.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio545258));
        } else {
            adapter = recyclerView.getAdapter();

            if (adapter != null) {
                ((AudioListAdapter) adapter).setPlaylist(playlist);
            }
        }

        // getPreferences opens a file private to this activity class, separate from the file used
        // by getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int lastScrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastScrollPosition);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean syncWithService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarted() ||
                        (audioService.isPaused() && !syncWithService)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean syncWithService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStarted() ||
                        (audioService.isPaused() && !syncWithService)) {
                    playTrackAt(0);
                }
            } else {
                // Without pending autoplay there is nothing left to do.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible or the list is
     * empty, along with the playlist's playback state name and current index.
     */
    void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            int listIndex = firstVisible;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored shuffle mode, SEQUENTIAL when nothing is stored. Only when no preferences
     * object is available does it fall back to the playlist, then the service, then SEQUENTIAL. A
     * stored name that no longer matches a constant makes valueOf throw.
     */
    private Playlist.PlaylistShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistShuffleMode savedMode = (prefs != null) ?
                PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        PlaylistShuffleMode.SEQUENTIAL.name())) : null;
        PlaylistShuffleMode mode = savedMode;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getSavedShuffleMode for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode savedMode = (prefs != null) ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
        RepeatMode mode = savedMode;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * One named preferences file holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE; unlike getPreferences, it is not tied to this class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A swatch color of -1 leaves the controls' background as it was; the title text color becomes
     * the tint through applyColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(titleTextColor);
    }
}
