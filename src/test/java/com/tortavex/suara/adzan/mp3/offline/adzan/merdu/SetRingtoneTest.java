/*
 * Exercises the three "Set as ..." context menu items on Audio535551's rows. Each test checks that
 * the chosen track is copied into the matching public folder, registered as a media row with the
 * right flag and made the default sound of its type. A fake MediaStore provider records every
 * inserted row, and a local broadcast receiver records SetRingtoneService's results. Row 0 of the
 * saved playlist is an asset and row 1 a stream; one test replaces the stream with a remote file,
 * and another first denies and then grants the write-settings app op.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone, notification sound or alarm from a row's context menu on Audio535551. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private AppHost host;
    private Audio535551 screen;
    /**
     * Each entry is a result broadcast's action and its message, joined by a space.
     */
    private final List<String> results = new ArrayList<>();
    /** Rows registered as media; Robolectric's media provider knows no volume for its storage paths. */
    private final List<ContentValues> media = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reports external storage as mounted so the copy into public folders can go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Inserts are kept in media and answered with the base uri plus the 1-based row count, so
        // the first insert returns .../1; every other call does nothing.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri uri) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
            @Override public Uri insert(Uri uri, ContentValues values) {
                media.add(values);
                return Uri.withAppendedPath(uri, String.valueOf(media.size()));
            }
        });
        host = new AppHost();
        // Storage writing is granted up front; only write-settings access is tested for being
        // asked.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 points at port 9 with type "stream", giving the screen a live stream row.
        TrackInfoTest.savePlaylist(host.app, Audio535551.class, "http://127.0.0.1:9/stream", "stream");
        screen = host.start(Audio535551.class, new Intent(host.app, Audio535551.class)).get();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // Needed for broadcasts that carry the default category, since a filter must list every
        // category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction() + " " + intent.getStringExtra(SetRingtoneService.MESSAGE));
            }
        }, filter);
    }

    private void setWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED denies it
        // and MODE_ALLOWED grants it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The type's default sound is the last registered media row: the asset copied into the type's folder. */
    private void assertDefaultIsCopy(int type, String folder, String flag) throws Exception {
        // Because insert returns the row count, a last segment equal to media.size() means the
        // default points at the newest row.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(String.valueOf(media.size()), uri.getLastPathSegment());
        ContentValues values = media.get(media.size() - 1);
        // The copy keeps the asset's file name inside the type's public folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "call_1.wav");
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(values.getAsBoolean(flag));
        try (InputStream asset = host.app.getAssets().open("Audio535551/call_1.wav")) {
            // The copy must match, byte for byte and in length, the 4044 bytes that one read of
            // the asset returns.
            byte[] bytes = new byte[4044];
            assertEquals(4044, asset.read(bytes));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void assetBecomesDefaultRingtoneNotificationAndAlarm() throws Exception {
        // Each case holds the menu label, the RingtoneManager type, the public folder and the
        // media column flag that must be true.
        Object[][] cases = {
                {"Set as ringtone", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                        MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {"Set as notification sound", RingtoneManager.TYPE_NOTIFICATION,
                        Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {"Set as alarm sound", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                        MediaStore.Audio.AudioColumns.IS_ALARM}};
        for (Object[] c : cases) {
            // All three cases use row 0, so each choice adds a new media row for the same asset.
            AppHost.choose(screen, 0, (String) c[0]);
            host.run();
            assertDefaultIsCopy((Integer) c[1], (String) c[2], (String) c[3]);
        }
        // One RINGTONE_SET broadcast per case and no ERROR.
        assertEquals(3, results.size());
        assertTrue(results.toString(), results.stream().allMatch(r -> r.startsWith(SetRingtoneService.RINGTONE_SET)));
    }

    @Test
    public void remoteTrackNotDownloadedIsReadFromItsUrl() throws Exception {
        byte[] sound = "RIFF remote sound".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", ex -> {
            ex.sendResponseHeaders(200, sound.length);
            ex.getResponseBody().write(sound);
            ex.close();
        });
        server.start();
        try {
            // Rewrites row 1 as a remote file on the local server and opens a new screen so the
            // rewritten file is loaded.
            TrackInfoTest.savePlaylist(host.app, Audio535551.class, "http://" + InetAddress.getLoopbackAddress()
                    .getHostAddress() + ":" + server.getAddress().getPort() + "/tone.mp3", "remote");
            Audio535551 reopened = host.start(Audio535551.class, new Intent(host.app, Audio535551.class)).get();
            AppHost.choose(reopened, 1, "Set as alarm sound");
            host.run();
        } finally {
            // The server is stopped even if the choice throws.
            server.stop(0);
        }
        // One success whose message extra is null, which the string join prints as "null".
        assertEquals(List.of(SetRingtoneService.RINGTONE_SET + " null"), results);
        // The file name comes from the url's last segment, and its content is exactly what the
        // server sent.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3");
        assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
        assertEquals(String.valueOf(media.size()),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM).getLastPathSegment());
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        // Row 1 is the live stream; it is refused with a toast before anything is inserted or
        // broadcast.
        AppHost.choose(screen, 1, "Set as notification sound");
        host.run();
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(media.isEmpty());
        assertTrue(results.isEmpty());
    }

    @Test
    public void asksForWriteSettingsFirstAndContinuesOnceGranted() throws Exception {
        // With write settings denied, choosing an item first shows a dialog instead of setting the
        // sound.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        AppHost.choose(screen, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, ask.getAction());
        host.run();
        // Nothing is set while the permission is still pending.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // Once granted, delivering the result lets the pending alarm choice continue, and the
        // asset becomes the default alarm.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(ask, Activity.RESULT_OK, null);
        host.run();
        assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }
}
