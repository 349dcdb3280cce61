/*
 * Shows a list of audio tracks with playback controls, and starts playback, downloads and sound
 * settings for the chosen track. The activity keeps one Playlist in the playlist field and shares
 * it with a bound AudioService and with Audio535666_PlaylistManager, which loads, expands and
 * saves it in the background and reports back through local broadcasts. A second bound
 * AudioCacheService holds each track's download state, which CacheSyncTask checks against the
 * files and the player. Order matters: onCreate builds the playlist or asks the manager for it,
 * onStart binds both services and registers the receivers, and onStop saves, cancels, unbinds and
 * unregisters. Setting a ringtone, notification or alarm sound goes through up to two asynchronous
 * permission steps, and the chosen track is carried between them in pendingPermissionType and
 * pendingPermissionTrack.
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
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the adapter's track click
 * and long-click listener, so every tap on a control or a row ends up in one of its own methods.
 */
public class Audio535666 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackLongClickListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key must match on
     * both sides, or the restored value falls back to the Bundle default of null, false or 0.
     */
    private static final String SHOUTCAST_BAD7_URL_KEY = "LastBad7Html";
    private static final String SHOWING_DIALOG_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String FETCHING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String NEED_REFRESH_ICON_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Shared by every instance; isParentReachable hands it this activity and the "material"
     * string.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Needed in onCreate and in most refresh paths; several of them call recyclerView.getAdapter()
     * without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaybackPosition reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    private int toolbarColor;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored; several paths compare it with the no_track string before they overwrite
     * it.
     */
    private String statusText;

    /**
     * The list on screen; it is replaced by the manager's playlist on a load or expand broadcast,
     * and by the service's own instance in onServiceConnected when both describe the same list.
     */
    private Playlist playlist;
    /**
     * Set when dialog 2 is created; onSaveInstanceState reads the scroll position from it and
     * refreshTrackInfoViews fills it.
     */
    private View trackInfoView;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The receivers below are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each start registers each one once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private Audio535666.CacheSyncTask cacheSyncTask;

    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * path checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService so a second onStart, or playTrackAt, does not bind again before
     * the connection callback sets serviceBound; onStop clears both.
     */
    private boolean bindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
     * refreshPlaylistAdapter or onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the first track is played once the playlist and
     * service are both ready.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Whether the track arrays must be expanded by the playlist manager; it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Only set while the menu keeps the refresh item; null when the menu has not been built yet or
     * the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that came before the menu existed, so
     * onCreateOptionsMenu can expand the item once it has it.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 until onCreate resolves the theme; the share fallback text is built from it.
     */
    int appThemeId = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track position that wait on a
     * permission step; -1 means nothing is pending, and every finishing path resets both. They are
     * not saved in the instance state, so a recreated activity starts with both at -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * isNewHtml treats a url equal to this value as already seen, and then dialog 3 shows the info
     * without a remote query; it is kept across recreation under its own key.
     */
    volatile String lastBadHtml;
    /**
     * Track info shown in dialog 2; all of these are saved and restored, so a recreated activity
     * redraws the same dialog with the same text and scroll position.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched and the task doing it; a restored non-null item tells
     * onCreate that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    LoadTask pendingTask;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and its text replaced, so a new message updates the shown toast instead of
     * adding another.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are replaced by applyToolbarColors;
     * indicators use activeColor when a mode is on and inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Drives the blinking current time while paused; timeVisible is the phase the next run will
     * show.
     */
    private BlinkController blinkController;
    private boolean timeVisible = false;

    /**
     * Created with the activity on the main thread; dialog work for fetched track info is posted
     * to it.
     */
    private final Handler handler = new Handler();
    /**
     * All five flags are true; they gate both the context menu entries and the matching actions in
     * onContextItemSelected and the share item in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioCacheApi cacheLoader;
    private static boolean initialized = true;

    /**
     * The blink runnable flips the current time view between visible and invisible on each run;
     * stopTimeBlink ends it and forces the view visible, so it never stays hidden after a pause
     * ends.
     */
    public Audio535666()
    {
        super();

        blinkController = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if(currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    // timeVisible is toggled after use, so runs alternate: one run shows the text,
                    // the next hides it.
                    timeVisible = !timeVisible;
                }
            }
        });
    }

    /**
     * Builds the "listening to" text for one track. A titled track gets its artist, album and year
     * in parentheses, joined by ", ", and a shareable track gets its url after a space; for
     * example title "Song", artist "Band", no album and year "2001" gives "Song (Band, 2001)". An
     * untitled track falls back to its url alone. A null item, or one with neither title nor url,
     * gives "" without the string resource, so callers can tell there is nothing to share.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackText = "";

        if(item != null) {
            String itemTitle = item.title;

            if(itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum  = (album != null && album.length() > 0);
                boolean hasYear   = (year != null && year.length() > 0);

                // The parentheses are added only if at least one of artist, album and year is
                // present; each nested branch below adds the later fields with a leading ", " so
                // no separator ever starts or ends the group.
                if(hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if(hasArtist) {
                        itemTitle += artist;

                        if(hasAlbum) {
                            itemTitle += ", " + album;

                            if(hasYear)
                                itemTitle += ", " + year;
                        } else {
                            if(hasYear)
                                itemTitle += ", " + year;
                        }
                    } else if(hasAlbum) {
                        itemTitle += album;

                        if(hasYear)
                            itemTitle += ", " + year;

                    } else if(hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // The url of a shareable item is added after a space; itemTitle is never empty
                // here, so the space is always added.
                if(item.isShareable()) {
                    if(itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.url;
                }

                trackText = itemTitle;
            } else {
                // An untitled item skips the details and the shareable check and uses only its
                // url.
                String url = item.url;

                if(url != null && url.length() > 0)
                    trackText = item.url;
            }
        }

        // Only non-empty text is wrapped in the listening_to string.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : trackText;
    }

    // type is the permission request code: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setAsSoundWithPermission(int type, int position) {
        // Stored before any request so the asynchronous result, which only carries the request
        // code, can find the track again.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;

        int permission = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission the sound is not set now: the permission result arrives in
        // onRequestPermissionsResult with the type as its request code.
        if(permission != PackageManager.PERMISSION_GRANTED) {
            // True when the user has turned the request down before; the explanation dialog then
            // decides whether to ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog uses this one listener for both buttons;
                                // BUTTON1 and BUTTON2 have the same values as BUTTON_POSITIVE and
                                // BUTTON_NEGATIVE. Only OK keeps the pending values, for
                                // onRequestPermissionsResult.
                                switch (which) {
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(Audio535666.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio535666.this.pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON2: {
                                        Audio535666.this.pendingPermissionType = -1;
                                        Audio535666.this.pendingPermissionTrack = -1;
                                        break;
                                    }

                                    default: {
                                        Audio535666.this.pendingPermissionType = -1;
                                        Audio535666.this.pendingPermissionTrack = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio535666.this.pendingPermissionType = -1;
                                Audio535666.this.pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // Asked directly with the type as request code; the pending values stay set for
                // the result.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already granted the sound is set at once; a type other than 1, 2 or
            // 3 sets nothing but still clears the pending values below.
            switch(type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the playlist from "Audio535666_playlist.json",
     * passing maxAgeMillis in its max-age extra. The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second starts an expansion. Callers pass
     * 86,400,000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.action.LOAD",
                null, this, Audio535666_PlaylistManager.class);
        loadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio535666_playlist.json");
        loadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * False for null and for a url equal to lastBadHtml; only a different non-null url counts as
     * new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The parent class names come from the string array resource activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases "Audio" and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now given and a sound is pending, the flow goes on to the storage
     * permission step; if not, the pending request is dropped. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Returning from the system "modify system settings" screen
            case 50: {
                // The settings screen returns no useful result code, so the permission is checked
                // again instead.
                if(canWriteSettings()) {
                    if(pendingPermissionType != -1 && pendingPermissionTrack != -1)
                        setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isParentReachable(this, "material"));
    }

    /**
     * Explains why the system write-settings permission is needed; OK opens the system screen for
     * this package with request code 50, and the answer is handled in onActivityResult. Cancel,
     * back or any other button drops the pending sound.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON1:
                        // The package uri limits the settings screen to this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tortavex.suara.adzan.mp3.offline.adzan.merdu"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON2: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Runtime write-settings checks exist only from API 23 (M); on older versions the permission
     * is treated as given.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * False only when the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as
     * having telephony. It hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Colors the player controls. -1 means no swatch color, so the toolbar theme's primary color
     * is used when the theme attribute resolves, otherwise activeColor keeps its last value.
     * inactiveColor is then derived from activeColor by the toolbar theme; play, pause, previous,
     * next, title and both times get activeColor, while the shuffle and repeat indicators get
     * inactiveColor until their update methods recolor them by mode.
     */
    private void applyToolbarColors(int swatchTitleTextColor) {
        if(swatchTitleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.loadTheme(this, toolbarTheme));
        } else {
            activeColor = swatchTitleTextColor;
        }

        // inactiveColor falls back to activeColor when the toolbar theme does not resolve.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            inactiveColor = ThemeUtils.adjustColor(ThemeUtils.loadTheme(this, toolbarTheme), activeColor);
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if(playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if(pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if(trackTitleTextView != null)
            trackTitleTextView.setTextColor(activeColor);

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentTextView != null)
            timeCurrentTextView.setTextColor(activeColor);

        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if(prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if(nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
        if(timeTotalTextView != null)
            timeTotalTextView.setTextColor(activeColor);
    }

    /**
     * statusText is set before the view is looked up, so the text is saved even while the view is
     * missing. The view is found once and cached; playTrackAt and onStop clear the cache.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not live and, for ringtones, that the device has telephony; each
     * failure shows its own toast. The work itself is left to SetRingtoneService, which gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int item, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem = null;
                if(playlist.isValidIndex(item))
                    audioItem = playlist.getItem(item);

                if(audioItem != null) {
                    // A live stream has no file to copy, so it is refused for every sound type.
                    if(audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean unableToSet = false;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if(!hasTelephony()) {
                            if(type == RingtoneManager.TYPE_RINGTONE) {
                                unableToSet = true;
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            }
                        }

                        if(!unableToSet) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Same lazy lookup and caching as setTrackTitle.
     */
    private void setTotalTime(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if(position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track as current, then, only if the service is connected and the adapter has an
     * item there, hands this playlist to the service and sends it the play action with the track
     * index. With no service, only the current index changes.
     */
    private void playTrackAt(int position) {
        if(playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter, not the playlist, so a row missing from the adapter
        // plays nothing.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startTrackIndex = 0;
                audioService.setAutoStart(false);

                final String playAction = audioService.getPlayAction();
                Intent startIntent = new Intent(playAction, null, this, audioService.getClass());
                startIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX", position);
                startService(startIntent);

                // refreshPlayerUi replaces the title only when trackTitleView is null or shows
                // no_track, so clearing the cache lets the new track's title be written.
                trackTitleView = null;

                // Binding is requested here when the service was started but not yet bound;
                // bindRequested stops onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535666_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Maps a RingtoneManager type to its display name; callers pass only the three types below,
     * and any other throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;

        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Builds the controls, restores saved state and then either builds the playlist directly from
     * the resource arrays or asks the playlist manager to load it. Service binding and receivers
     * are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio535666_activity_title);

        // The control bar is inflated from a ViewStub; setInflatedId(NO_ID) lets the inflated root
        // keep the id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if(controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(ViewStub.NO_ID);

            View inflatedView = controls.inflate();
            if(inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Every control button, including the shuffle and repeat indicators, is routed to onClick.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler, which is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if(appThemeId == -1)
            appThemeId = AppColors.getThemeColor(this);

        // Becomes true when a fetch for track info was interrupted by recreation, which forces a
        // fresh playlist load below.
        boolean gettingTrackInfo = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_DIALOG_KEY);
            lastBadHtml = savedInstanceState.getString(SHOUTCAST_BAD7_URL_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(FETCHING_TRACK_INFO_KEY);

            // A saved pending item means a fetch was under way; onPrepareDialog restarts it when
            // dialog 3 is shown again.
            if(pendingTrackItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the last title back into the view straight away, before the service reports
            // anything.
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ICON_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if(intent != null) {
            // -1 when the launching intent has no "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Only when the manager is idle does the activity decide how to get the playlist;
        // otherwise the manager's broadcast will bring it.
        if(!Audio535666_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean expansionNeeded = Playlist.isExpandable(this,
                    R.array.Audio535666_track_types, R.array.Audio535666_track_files);
            playlistExpandable = expansionNeeded;

            if(expansionNeeded) {
                needRefreshAction = true;

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a dialog that was showing or
                // loading track info forces 0 instead.
                long maxAge = 24L * 60L * 60L * 1000L;
                if(showingTrackInfo || gettingTrackInfo)
                    maxAge = 0L;

                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built directly from the four resource arrays,
                // with the shuffle and repeat modes from the preferences and the class name as id.
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.key = "Audio535666/playlist_975852_622955_535666";

                Playlist.PlaylistBuilder trackExpander = expander
                        .withTracks(this,
                                R.array.Audio535666_track_files,
                                R.array.Audio535666_track_titles,
                                R.array.Audio535666_track_descriptions,
                                R.array.Audio535666_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                this.playlist = trackExpander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy: on a fresh start expandability is worked out here, while after
            // recreation the saved values are kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535666_track_types, R.array.Audio535666_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress so the user sees the expansion that is already running.
            if(Audio535666_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch yet, so the theme colors are used until onToolbarSwatchReady supplies
        // one.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
     * refresh item is kept only when the playlist can be refreshed, and progress requested before
     * the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before showRefreshAction, which expands it only if it is
        // non-null.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default; a stored name that is not a RepeatMode makes
     * valueOf throw IllegalArgumentException. Since valueOf never returns null, the fallbacks to
     * the playlist, the service and OFF apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if(repeatMode == null) {
            if(playlist != null)
                return playlist.repeatMode;

            if(audioService != null)
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as getRepeatMode for "PLAYLIST_MODE", with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistShuffleMode shuffleMode = null;
        if(prefs != null)
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));

        if(shuffleMode == null) {
            if(playlist != null)
                return playlist.shuffleMode;

            if(audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playback state name and current
     * track when a playlist exists. They go to this activity's own preferences, not the getPrefs
     * file, and refreshPlaylistAdapter reads "listIndex" back.
     */
    void savePlaybackPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the row is stored before the activity goes
                    // on pausing.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The file that holds the shuffle and repeat modes, separate from the activity preferences
     * used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Exactly one of play and pause is shown; the buttons are looked up again if missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is only shown if the service is playing *and* this list is
        // the playlist currently loaded in the service.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if(isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if(isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The item id carries the track position and the group id the action: 1 to 4 and 6 come from
     * onCreateTrackContextMenu, and 11 to 19 are handled here too. Any listed group returns true
     * even when its action was skipped; other groups and position -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if(position != -1) {
            switch(item.getGroupId()) {
                case 1: {
                    // Sound groups 1 to 3 first need the write-settings permission on API 23 and
                    // later, then the storage permission in setAsSoundWithPermission.
                    if(ringtoneEnabled) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                }

                case 2: {
                    if(notificationEnabled) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                }

                case 3: {
                    if(alarmEnabled) {
                        if(canWriteSettings())
                            setAsSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                }

                // Shares the track text, or the app share text when the track gives none; a
                // missing playlist or item shows a toast and sends nothing.
                case 4: {
                    if(shareEnabled) {
                        Intent shareIntent = null;

                        if(playlist != null) {
                            AudioItem item2 = playlist.getItem(position);

                            if(item2 != null) {
                                String trackText = buildNowPlayingText(item2);

                                if(trackText.length() == 0) {
                                    String activityTitle = AppColors.getShareText(Audio535666.this,
                                            appThemeId);

                                    trackText = getString(R.string.listening_to, activityTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(Audio535666.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio535666.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Stores the item and shows progress dialog 3; onPrepareDialog starts the actual
                // fetch when the dialog is shown.
                case 6: {
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(position);

                        if(item2 != null) {
                            item2.source.isLive();

                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }

                    break;
                }

                case 11: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if(trackItem != null && trackItem.isDownloadable() &&
                                !trackItem.source.isLive()) {
                            // The notification PendingIntent and the nested load PendingIntent
                            // each get their own IdGenerator.nextId() value. PendingIntents with
                            // the same request code and equal intents resolve to one shared
                            // instance, so separate codes keep them apart.
                            int notificationId = IdGenerator.nextId();

                            Playlist downloadPlaylist = playlist;
                            String itemTitle = trackItem.title;

                            // The play intent that the cache service runs once the download ends
                            // carries the track index, player type 0, the playlist id, the
                            // manager's action prefix, the title when there is one, and a
                            // PendingIntent that reloads the playlist file.
                            Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX", position);
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);

                            if(downloadPlaylist != null)
                                intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);

                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio535666_PlaylistManager.getActionPrefix());

                            if(itemTitle != null && !itemTitle.isEmpty())
                                intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TITLE", itemTitle);

                            // The load intent is wrapped in its own PendingIntent with a new
                            // request code, so it cannot merge with the play PendingIntent.
                            Intent loadIntent = Audio535666_PlaylistManager.createLoadIntent(this, "Audio535666_playlist.json");
                            intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    notificationId, intent, PendingIntent.FLAG_IMMUTABLE);
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with the same url, autoplay flag and play
                            // PendingIntent.
                            if(pendingIntent != null) {
                                if(audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Group 12 queues a download without autoplay; live and non-downloadable tracks
                // are skipped.
                case 12: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(trackItem.url);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Group 13 cancels a download only while the cache service is bound; there is no
                // start-service fallback for it.
                case 13: {
                    if(playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if(trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.url);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the track.
                case 14:
                case 15: {
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Groups 16 and 17 act only when this list is the service's list and the position
                // is its current track, so a row for another track cannot pause or stop playback.
                case 16: {
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        final String pauseAction = audioService.getPauseAction();
                        Intent startIntent = new Intent(pauseAction, null, this, audioService.getClass());
                        startService(startIntent);
                    }

                    break;
                }

                case 17: {
                    if(audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startTrackIndex = 0;
                        audioService.setAutoStart(false);

                        final String stopAction = audioService.getStopAction();
                        Intent startIntent = new Intent(stopAction, null, this, audioService.getClass());
                        startService(startIntent);
                    }

                    break;
                }

                // Group 18 rewinds: the playing track is sought to 0 and its saved progress reset,
                // while any other track only has its saved progress reset; the rows are redrawn
                // only if something changed.
                case 18: {
                    if(audioService != null && playlist != null) {
                        boolean changed = false;

                        // The seek and the progress reset are both needed: the player restarts the
                        // track and the row stops showing the old position.
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startTrackIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null)
                                audioCacheService.setDownloadProgress(playlist.getUrlAt(position), 0);

                            changed = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setDownloadProgress(playlist.getUrlAt(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached file, directly when the cache service is bound or by
                // starting it with the DELETE action.
                case 19: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if(trackItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.url);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI", trackItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }

                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stopping the blink alone could leave the time hidden, so it is made visible again.
     */
    void stopTimeBlink() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the current playlist in the list, then restores the saved scroll row and runs a
     * pending autoplay. The adapter is created once and later only given the new playlist.
     * Autoplay needs both a playlist and a connected service; without a service, autoPlayTrack is
     * left for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null)
            return;

        if(recyclerView.getAdapter() == null) {
            AudioListAdapter mAdapter =
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535666);

            recyclerView.setAdapter(mAdapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The row saved by savePlaybackPosition, 0 when nothing was saved.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if(pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if(this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());

                // The track is played only if the service is started, or paused on another list; a
                // service paused on this same list keeps its place. autoPlayTrack is consumed
                // either way.
                if(audioService.isStarted() || (audioService.isPaused() && !isPlayingTrack))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            } else if(pendingAutoPlay) {
                boolean isPlayingTrack = playlist.isSameAs(audioService.getPlaylist());

                if(audioService.isStarted() || (audioService.isPaused() && !isPlayingTrack))
                    playTrackAt(0);
            } else {
                // Neither kind of autoplay is pending, so pendingAutoPlay needs no reset.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Expands the refresh item into its progress view when the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the item if present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Hands the manager an empty playlist with the same key, source, modes and id as the one
     * onCreate builds, then starts the EXPAND action with the four track array resource ids and
     * the file to save into. The result comes back as PLAYLIST_EXPANDED or ERROR, and refresh
     * progress is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio535666_PlaylistManager.class);

        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.key = "Audio535666/playlist_975852_622955_535666";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist is passed through a static field on the manager, so it must be set before
        // startService.
        Audio535666_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535666_track_files);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535666_track_titles);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535666_track_descriptions);
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535666_track_types);

        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio535666_playlist.json");
        intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Options that need a playlist or service fall through to super when those are missing. The
     * shuffle items leave handled false, so super.onOptionsItemSelected also runs for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, so the rebuilt list can scroll back to it.
                savePlaybackPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // While the service has a track, the share text is the service's now-playing text,
            // skipped if it is the no_track string, plus the item url when shareable; otherwise it
            // is built from this list's current item, and the app share text is the last fallback.
            case R.id.share: {
                String trackText = "";

                if(audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if(nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem podcastItem = audioService.getCurrentItem();
                    if(podcastItem != null && podcastItem.isShareable()) {
                        if(trackText.length() > 0)
                            trackText += " ";

                        trackText += podcastItem.url;
                    }
                } else {
                    if(playlist != null && playlist.getCurrentIndex() != -1)
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(trackText.length() == 0) {
                    String activityTitle = AppColors.getShareText(Audio535666.this,
                            appThemeId);

                    trackText = getString(R.string.listening_to, activityTitle);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists, though
            // applyRepeatMode itself works without one.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if(audioService != null) {
                    final String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        // Unhandled items go to super.
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Menu entries use the action code as group and the track position as item id, which
     * onContextItemSelected reads back. The info entry is added only for a non-null item, the
     * ringtone entry only with telephony, and an invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null) {
            if(playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if(ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if(notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if(alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if(shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True only when both sides exist and the service's playlist is the same list as this one;
     * most controls act on the service only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        configChanging = false;
    }

    /**
     * Called only when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores; the pending item is written only when set, so its key is
     * absent when no fetch is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null)
            outState.putParcelable(FETCHING_TRACK_INFO_KEY, pendingTrackItem);

        outState.putString(SHOUTCAST_BAD7_URL_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_DIALOG_KEY, showingTrackInfo);

        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ICON_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds the player and cache services, registers the four receivers and draws the player.
     * refreshPlayerUi runs before the player connection arrives, so on a first start it shows the
     * idle state, and onServiceConnected redraws later.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind while one is bound or on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final String playAction = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.audio.action.START";
            Intent startIntent = new Intent(playAction, null,
                    this, AudioService.class);
            startIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);
            // This only binds; the intent reaches the service's onBind, not onStartCommand, so the
            // START action does not start playback here.
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Results from SetRingtoneService.
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Results from the playlist manager for load, failed load, save, expansion and error.
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The cache service keeps the download states that the rows show.
        if(!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Cache load and status changes, both of which redraw the rows.
        if(audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(AudioCacheService.BC_ACTION_LOADED);
            intentFilter.addAction(AudioCacheService.BC_ACTION_STATUS_CHANGE);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Brings the controls up to date after a stop, since broadcasts were not received
        // meanwhile.
        refreshPlayerUi();
    }

    /**
     * A background of -1 leaves the control bar color alone; the text color is always passed on,
     * where -1 means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
        if(swatchBackgroundColor != -1) {
            this.toolbarColor = swatchBackgroundColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(swatchTitleTextColor);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the progress shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Track info dialog
            case 2: {
                android.support.v7.app.AlertDialog.Builder builder;

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener () {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return builder.create();
            }

            // Progress dialog while track info is fetched
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel stops the fetch and removes the dialog, so the next showDialog(3)
                        // builds a new one and onPrepareDialog starts a fresh fetch.
                        if(pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Fills dialog 2 from the trackInfo fields, only while it is showing and inflated. The title
     * is always shown, with a placeholder when empty; each other field shows its heading, line and
     * text when non-empty and hides all three when empty or null.
     */
    void refreshTrackInfoViews() {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View titleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View titleLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if(titleLine != null) titleLine.setVisibility(View.VISIBLE);

                        if(titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if(titleLine != null) titleLine.setVisibility(View.GONE);
                        if(titleText != null) titleText.setVisibility(View.GONE);
                    }

                    titleHeading = trackInfoView.findViewById(R.id.album_heading);
                    titleLine = trackInfoView.findViewById(R.id.album_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if(titleLine != null) titleLine.setVisibility(View.VISIBLE);

                        if(titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if(titleLine != null) titleLine.setVisibility(View.GONE);
                        if(titleText != null) titleText.setVisibility(View.GONE);
                    }

                    titleHeading = trackInfoView.findViewById(R.id.year_heading);
                    titleLine = trackInfoView.findViewById(R.id.year_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if(titleLine != null) titleLine.setVisibility(View.VISIBLE);

                        if(titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if(titleLine != null) titleLine.setVisibility(View.GONE);
                        if(titleText != null) titleText.setVisibility(View.GONE);
                    }

                    titleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if(titleLine != null) titleLine.setVisibility(View.VISIBLE);

                        if(titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if(titleLine != null) titleLine.setVisibility(View.GONE);
                        if(titleText != null) titleText.setVisibility(View.GONE);
                    }

                    titleHeading = trackInfoView.findViewById(R.id.description_heading);
                    titleLine = trackInfoView.findViewById(R.id.description_line);
                    titleText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(titleHeading != null) titleHeading.setVisibility(View.VISIBLE);
                        if(titleLine != null) titleLine.setVisibility(View.VISIBLE);

                        if(titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);

                            // The scroll is restored only when the description is shown, as that
                            // is the part that scrolls.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Posted so it runs after the new text has been laid out;
                                // scrolling earlier would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(titleHeading != null) titleHeading.setVisibility(View.GONE);
                        if(titleLine != null) titleLine.setVisibility(View.GONE);
                        if(titleText != null) titleText.setVisibility(View.GONE);
                    }
                }
    }

    /**
     * Dialogs are prepared on every showDialog, so this runs again when a managed dialog is
     * redrawn after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Redraws the info from the fields in case they changed since the dialog was
                // created.
                refreshTrackInfoViews();
                break;

            // Starts the info fetch each time the progress dialog is shown. Live streams go to a
            // remote stream query (Audio535666_StationInfoListener); assets and files are read for
            // their tags (Audio535666_TrackInfoLoadListener, or Audio535666_TrackInfoReadyTask when
            // the asset cannot be opened). Every completion path removes dialog 3 and shows dialog 2. A failure still shows the title and
            // description, with the tag fields blank.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if(item != null) {
                    if(item.source.isLive()) {
                        // A live url not yet seen starts a remote query; a url equal to
                        // lastBadHtml goes straight to showTrackInfo with empty metadata, so no
                        // stream status lines are added.
                        if(isNewHtml(item.url)) {
                            pendingTrackItem = item;

                            MetadataLoadTask remoteInfoTask = new MetadataLoadTask(new Audio535666_StationInfoListener(this, item));
                            pendingTask = remoteInfoTask;
                            remoteInfoTask.execute(item.url);
                        } else {
                            // Show the pre-loaded shoutcast info
                            showTrackInfo(item, ShoutcastMetadata.empty());
                        }
                    } else {
                        // Local tracks read their tags in the background and report through the
                        // load listener.
                        pendingTrackItem = item;

                        TrackInfoCallback listener = new Audio535666_TrackInfoLoadListener(this, item);

                        // Assets are opened from the playlist folder when one is set; for example
                        // folder "audio" and url "a.mp3" give "audio/a.mp3".
                        if(item.isAsset()) {
                            ArtworkLoadTask assetInfoTask = new ArtworkLoadTask(listener);
                            pendingTask = assetInfoTask;

                            try {
                                String fileName = item.url;
                                String folder = playlist != null ? playlist.folder : null;

                                if(folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetInfoTask.execute(afd);
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if(handler != null) {
                                    handler.post(new Audio535666_TrackInfoReadyTask(this, item));
                                }
                            }
                        } else {
                            // Non-asset tracks are read by url.
                            FileInfoTask fileInfoTask = new FileInfoTask(listener);
                            pendingTask = fileInfoTask;
                            fileInfoTask.execute(item.url);
                        }
                    }
                } else {
                    // With no item to fetch, the error task is posted instead.
                    if(handler != null) {
                        handler.post(new Audio535666_TrackInfoErrorTask(this));
                    }
                }

                break;
            }
        }
    }

    /**
     * Clears the pending fetch and shows the info dialog (id 2) from the handler, after removing
     * the progress dialog (id 3). The result is compared to ShoutcastMetadata.empty() by reference,
     * so only a real result adds the stream status lines. A non-empty song title is placed under
     * the item title after one blank line, for example "Station", blank line, "Song".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata result) {
        pendingTask = null;
        pendingTrackItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the handler, so the progress dialog is removed after any pending
                    // show has finished.
                    removeDialog(3);

                    String shoutcastText = "";

                    // Compared by reference: only a real result, not the shared empty value, adds
                    // the stream lines.
                    if(result != null && result != ShoutcastMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");

                        if(result.getNowPlaying().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getNowPlaying();
                        else
                            trackInfoTitle = item.title;

                        // online is 0 for offline and any other value for online.
                        final String onlineStatus = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        final String pingString = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        final String peakString = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        final String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        final String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastText =
                                onlineStatus + newLine +
                                        pingString + newLine +
                                        peakString + newLine +
                                        maxListeners + newLine +
                                        bitrateString;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // These tag fields are blank on this path; the description comes from the item
                    // and the scroll starts at the top.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) so onPrepareDialog's refresh draws the new fields.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from Cancel by the which
     * argument; the cancel listener handles back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks the submenu entries that match the saved modes: any shuffle mode but SEQUENTIAL
     * checks "on", and a repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if(submenu != null) {
                int shuffleModeItemId = R.id.shuffle_mode_off;
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();

                if(shuffleMode != Playlist.PlaylistShuffleMode.SEQUENTIAL)
                    shuffleModeItemId = R.id.shuffle_mode_on;

                MenuItem shuffleModeToSet = submenu.findItem(shuffleModeItemId);
                if(shuffleModeToSet != null)
                    shuffleModeToSet.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if(submenu != null) {
                int repeatModeItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatModeToSet = submenu.findItem(repeatModeItemId);
                if(repeatModeToSet != null)
                    repeatModeToSet.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the sound types from setAsSoundWithPermission; a grant sets the sound for
     * pendingPermissionTrack, while a denial or a cancelled request with empty arrays does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by super.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only lists that need expansion are checked again. A manager in the EXPANDED state starts a
     * new expansion; one in SAVED reloads the file with a 24-hour maximum age (86,400,000 ms); any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio535666_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding has already been
     * done in onStop.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Hands newPlaylist to the service. When the service already has a list that differs from the
     * playlist field, it goes on only if that list is the same as newPlaylist, and then moves the
     * new list's current index to the track the service is playing. The service's playback state
     * is copied whenever it has a list; a service with no list simply gets newPlaylist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if(servicePlaylist != null) {
                Playlist.prepare();

                // The comparison is against the playlist field; the receiver callers set it to
                // newPlaylist before calling.
                if(!servicePlaylist.isEqualTo((Object) playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Keep the current index on whatever track the service is playing.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept if the item there is the playing item;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by url. For example, if index 3 no longer holds the playing track
                    // and the new list has it at 5, the current index becomes 5.
                    if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if(index == -1)
                                index = newPlaylist.indexOf(playingItem.url);
                        } else {
                            index = -1;
                        }
                    }

                    // Positions not found (-1) leave the new list's current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startTrackIndex = 0;
        }
    }

    /**
     * Receives the manager's results. A loaded list replaces the playlist field, takes the saved
     * modes, is synced to the service, shown and saved again, and the player is redrawn; an
     * expanded list is handled the same way without the save or redraw and then ends refresh
     * progress. A failed load starts an expansion, and an error ends refresh progress only when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is called when the playlist has been deserialized from file
                boolean syncPlaylistToService = false;

                // Decided before playlist is replaced, because it compares the service's list with
                // the old one; a service with no list always gets the new one.
                if(audioService != null) {
                    if(audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist))
                            syncPlaylistToService = true;
                    } else
                        syncPlaylistToService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist is read from the manager's static field, not from the
                // broadcast.
                final Playlist livePlaylist = Audio535666_PlaylistManager.getCurrentPlaylist();

                if (livePlaylist != null) {
                    playlist = livePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved again so the file holds the list with the current modes and index.
                    savePlaylist();

                    if(syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }

                    refreshPlayerUi();

                    // A service paused on this list starts the time blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the tracks are expanded from the resources
                // instead.
                expandPlaylist();
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // This is called when the playlist manager finishes expanding the playlist
                boolean syncPlaylistToService = false;

                if(audioService != null) {
                    if(audioService.getPlaylist() != null) {
                        if (audioService.getPlaylist().isSameAs(playlist))
                            syncPlaylistToService = true;
                    } else
                        syncPlaylistToService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist livePlaylist = Audio535666_PlaylistManager.getCurrentPlaylist();
                if (livePlaylist != null) {
                    playlist = livePlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(syncPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startTrackIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name; a name that is not a PlaylistStatus makes
                // valueOf throw IllegalArgumentException.
                String statusString = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS");

                if(statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch(status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache load and status change broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is checked against the files; the load and every change redraw
            // the rows.
            if(AudioCacheService.BC_ACTION_LOADED.equals(intent.getAction())) {
                startCacheSync();
            }
            if(recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Updates the controls from player broadcasts; every broadcast is ignored unless the service
     * is playing this list, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!isPlayingCurrentPlaylist())
                return;

            // Each state sets the buttons and time; the rows are redrawn afterwards for every
            // state.
            if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.STATE");
                intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);

                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows pause at once, so the user can stop a track that is
                        // still loading.
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if(seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if(seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // The title is cleared unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;

                    case Playing:
                        // refreshPlayerUi also restarts the once-per-second progress updates.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused blinks the time until another state calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkController != null)
                            blinkController.start();

                        break;

                    default:
                        break;
                }

                // Refresh the list to show the new state of the items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show per-track state, so all of them are redrawn.
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar is cached.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string; new text while stopped becomes blank,
                // unless the title already shows no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String message = intent.getStringExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Checks every playlist item's cache entry against the files on disk and the player's state,
     * in the background; the result is whether any entry changed. owner must be set before
     * execute, which startCacheSync does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio535666 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // Stays false when the playlist or cache service is missing, so nothing is redrawn.
            boolean itemChanged = false;

            if(owner.playlist != null && owner.audioCacheService != null) {
                // keepCache decides whether downloaded files are kept at all; downloadOnWifi
                // decides whether queued items are sent to download again.
                boolean keepCache = CachePreferences.keepFiles();
                boolean downloadOnWifi = CachePreferences.autoDownload();

                // With a service, player states are applied as well as the file checks; without
                // it, only the files are checked.
                if(owner.audioService != null) {
                    // AudioItem.empty() is the placeholder current item when the service is playing
                    // some other list, so matches never succeeds in that case.
                    AudioItem currentItem = AudioItem.empty();
                    // When the service plays another list, currentItem stays the empty placeholder
                    // and no item counts as current.
                    boolean isPlayingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    if(isPlayingThisPlaylist)
                        currentItem = owner.audioService.getCurrentItem();

                    int itemCount = owner.playlist.size();

                    // isCancelled is checked for each item, so onStop's cancel ends the pass
                    // early.
                    for(int i=0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String itemUrl = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            // Only tracked urls have cache entries to check.
                            if(owner.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

                                // A pinned entry is unpinned when keeping is off or its file no
                                // longer exists.
                                if(cacheItem.pinned) {
                                    boolean keepFile = false;

                                    if(keepCache) {
                                        if (owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if(!keepFile) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        itemChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;

                                    if(keepCache) {
                                        if (owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if(keepFile) {
                                        owner.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }

                                // status comes from the entry fetched before the updates above.
                                CacheItem.CacheState status = cacheItem.status;

                                // Queued downloadable, non-live items are sent to download again
                                // when auto download is on.
                                if(downloadOnWifi && status == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() &&
                                       !audioItem.source.isLive()) {
                                        owner.audioCacheService.enqueueDownload(audioItem.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a track that is not the
                                    // current one here is reset to STOPPED.
                                    if(!isPlayingThisPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays, and PAUSED while paused; this applies even to an untracked
                            // url.
                            if(isPlayingThisPlaylist && isCurrentItem) {
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);

                                    itemChanged = true;
                                } else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Same file checks as above, without any player states.
                    int itemCount = owner.playlist.size();

                    for(int i=0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if(audioItem != null) {
                            String itemUrl = audioItem.url;

                            if(owner.audioCacheService.isTracked(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);

                                if(cacheItem.pinned) {
                                    boolean keepFile = false;

                                    if(keepCache) {
                                        if (owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if(!keepFile) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        itemChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = false;

                                    if(keepCache) {
                                        if (owner.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() > 0) {
                                            File file = new File(owner.audioCacheService.getFilePath(cacheItem.filePath));
                                            keepFile = file.exists();
                                        }
                                    }

                                    if(keepFile) {
                                        owner.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return itemChanged;
        }

        /**
         * Runs on the main thread; a cancelled task or no change leaves the rows alone.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean localResult = (Boolean)result;

            if(!isCancelled() && localResult.booleanValue()) {
                if(owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Takes the service from the binder, redraws the player and reconciles the two playlists, then
     * runs any pending autoplay and updates the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; later code checks audioService for
            // null.
            audioService = (AudioService) ((BoundServiceHolder) service).serviceRef.get();
            serviceBound = true;

            // Runs first so the controls reflect whatever the service is already doing.
            refreshPlayerUi();

            if(audioService != null && isPlayingCurrentPlaylist()) {
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(blinkController != null)
                        blinkController.start();
                }
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list without autostart.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);
                } else if(playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startTrackIndex = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Unlike refreshPlaylistAdapter, autoplay here plays without checking the service
                // state, and each kind of autoplay is consumed once.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    if(pendingAutoPlay) {
                        playTrackAt(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The indicators are redrawn because the modes may come from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Checks the cache states against the files and the player, unless a check is running.
     */
    void startCacheSync() {
        // AsyncTask instances can run only once, so a new task is made when there is none or the
        // last one finished; a running check is not duplicated.
        if(cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Connects to the cache service, points it at the shared cache file, merges this screen's own
     * cache file into it and starts a check.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((BoundServiceHolder) service).serviceRef.get();
            cacheBound = true;

            // The shared file is set before the merge, so the entries are merged into it.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio535666_cache.dat");
            startCacheSync();
        }

        // The flags are cleared so onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels a running cache check, unbinds both services and unregisters all receivers. The
     * cached seek bar and title view are dropped, and any refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio535666_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is cleared so the next onStart binds again.
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // These cached views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * SHUFFLE keeps the current drawable with activeColor; SEQUENTIAL and any other mode reset the
     * drawable and use inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on this list and, for SHUFFLE, reshuffles it; the service's list also gets the
     * mode. The mode is then shown and saved under "PLAYLIST_MODE". Switching to SEQUENTIAL
     * changes only the mode field and does not reorder anything.
     */
    private void applyShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String text) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if(shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list may be another list or this same one.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Don't reshuffle the service's copy if it is this list, which was just shuffled
            if(shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        // Saved so getShuffleMode returns the new mode from now on.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * OFF and any unlisted mode use the plain repeat drawable in inactiveColor. ONE_TRACK uses the
     * repeat-one drawable and ALL_TRACKS the plain one, both in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The later SRC_IN filter is the one that remains, so ALL_TRACKS ends tinted with
                // activeColor.
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through setRepeatMode and this list through its field; the
     * indicator and the "REPEAT_MODE" preference follow, and a toast is shown only for non-empty
     * text.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Handles the control buttons: play and pause always go to the service, while previous and
     * next move only this list's current index when the service is not playing it. Shuffle toggles
     * between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();

            // Play hands this list to the service and plays its current index.
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startTrackIndex = 0;

                    final String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    // Without a playlist, index 0 is sent.
                    int itemIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    final String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    final String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // When the service plays this list it changes tracks itself; otherwise only the
                // highlighted row moves and nothing plays.
                if(isPlayingCurrentPlaylist()) {
                    final String prevAction = audioService.getPrevAction();
                    Intent prevIntent = new Intent(prevAction, null, this, audioService.getClass());
                    startService(prevIntent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    final String nextAction = audioService.getNextAction();
                    Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a tap switches it off.
                if(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                    applyShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    applyShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if(id == R.id.indicator_repeat) {
                // One tap moves one step: for example OFF becomes ONE_TRACK with the
                // repeating_current_song toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Only drags by the user seek, and only while the service plays this list; the time text
     * follows the thumb either way.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && audioService != null) {
                if(isPlayingCurrentPlaylist())
                    audioService.seekTo(progress);

                setCurrentTime(TimeFormatter.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Updates the seek bar and time once a second while the service plays, and reposts itself only
     * while playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position; the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Redraws the player controls. While the service plays this list, the seek bar gets the
     * duration, position and time texts and the progress loop starts; otherwise everything is
     * reset to the idle state with the no_track title and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        // Looked up on every call, which also replaces the reference onStop cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is cached or the
                    // title shows nothing yet, so a message set by a broadcast is kept.
                    if(trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "";

                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    // A duration of -1 shows "0:00".
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        totalTime = TimeFormatter.format(duration);

                    setTotalTime(totalTime);

                    // The progress loop starts only while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(seekBarChangeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The seek bar is disabled so it cannot seek a list that is not playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current list to the manager and asks it to write "Audio535666_playlist.json"; the
     * PLAYLIST_SAVED broadcast is received but changes nothing.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.Audio535666.PlaylistManager.action.SAVE",
                null, this, Audio535666_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.FILENAME",
                "Audio535666_playlist.json");
        // Set before startService, because the manager takes the list from this static field.
        Audio535666_PlaylistManager.setCurrentPlaylist(playlist);

        startService(savePlaylistIntent);
    }

    /**
     * Loads the banner again into the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
