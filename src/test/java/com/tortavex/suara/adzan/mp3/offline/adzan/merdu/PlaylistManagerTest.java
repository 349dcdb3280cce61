/*
 * Drives Audio535551 and its playlist manager end to end on Robolectric, recording every manager
 * broadcast in events so tests can assert their exact order. A first start finds no saved file, so
 * the built-in list is expanded and saved; a later start loads that file, and the refresh menu
 * expands again. Playback checks go through the AudioService instance that host.service returns,
 * with idle moving the main looper's clock forward. One test repeats a play request that arrives
 * during an expand on five screens, reaching each screen's manager class by reflection.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Audio535551 with its playlist manager: load, expand, save, refresh, shuffle and repeat; on every screen, the expanded list for a waiting service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every action the manager broadcasts starts with this prefix; the receiver cuts it off so
     * events hold short names.
     */
    private static final String PREFIX = Audio535551_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio535551_playlist.json";

    private AppHost host;
    /** Manager broadcasts as "ACTION" or "ACTION:STATUS". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the manager's static current playlist, which would otherwise carry over from an
        // earlier test into this test's first start.
        Audio535551_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Listens for the five actions the manager broadcasts; an action left out here would
        // simply never appear in events.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // A filter matches an intent only if it lists every category the intent carries, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(
                        "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.PlaylistManager.extra.STATUS");
                // The 10 extra characters skipped are "broadcast."; for example PREFIX +
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded as
                // "PLAYLIST_NOT_LOADED:NOT_FOUND".
                events.add(intent.getAction().substring(PREFIX.length() + 10)
                        + (status == null ? "" : ":" + status));
            }
        }, filter);
    }

    private ActivityController<Audio535551> start() throws Exception {
        return host.start(Audio535551.class, new Intent(host.app, Audio535551.class));
    }

    /**
     * Reads the titles from the adapter in list order, so assertions see the playlist the screen
     * holds rather than only the rows laid out on screen.
     */
    private static List<String> rows(Audio535551 screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private PlaylistStatus status() {
        return Audio535551_PlaylistManager.getStatus(host.app);
    }

    /**
     * Advances the paused main looper's clock by ms, running whatever falls due, then lets the
     * host run its pending work.
     */
    private void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    /**
     * Taps a row, lets the resulting start reach the service and 50 ms of looper time pass, then
     * returns the service so its state can be checked.
     */
    private AudioService play(Audio535551 screen, int index) throws Exception {
        screen.onTrackClick(index);
        host.run();
        idle(50);
        return host.service(AudioService.class);
    }

    @Test
    public void screenShowsExpandedPlaylist() throws Exception {
        Audio535551 screen = start().get();

        // The four titles come from expanding the screen's built-in playlist on first start.
        assertEquals(Arrays.asList("Call 1 A", "Call 1 B", "Call 1 C", "Call 1 D"), rows(screen));
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsSavedFile() throws Exception {
        ActivityController<Audio535551> first = start();

        // With no saved file the manager reports NOT_FOUND, then expands, then saves, in exactly
        // that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED"), events);
        assertEquals(PlaylistStatus.SAVED, status());
        // The saved JSON holds all four expanded tracks; the one at index 2 has the url
        // call_3.wav.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(
                new File(host.app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals(4, json.getJSONArray("tracks").length());
        assertEquals("call_3.wav",
                json.getJSONArray("tracks").getJSONObject(2).getString("url"));

        // The first screen is fully destroyed before the second starts, so the second start begins
        // from a new screen.
        first.pause().stop().destroy();
        host.run();
        events.clear();
        Audio535551 second = start().get();

        // The second start loads the saved file first and never expands.
        assertEquals("PLAYLIST_LOADED", events.get(0));
        assertTrue(events.toString(), !events.contains("PLAYLIST_EXPANDED"));
        assertEquals(4, rows(second).size());
    }

    @Test
    public void staleAndMissingFilesAndCancelledLoadEndInTheirStatus() throws Exception {
        // A file whose "saved" value is 1 and whose track list is empty is reported as STALE, and
        // the screen still ends up with four rows.
        try (FileOutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(("{\"saved\":1,\"id\":\"old\",\"source\":\"AUTOMATIC\",\"shuffleMode\":"
                    + "\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[]}").getBytes("UTF-8"));
        }
        Audio535551 screen = start().get();
        assertEquals("PLAYLIST_NOT_LOADED:STALE", events.get(0));
        assertEquals(4, rows(screen).size());

        // Once the file is gone, an explicit load intent reports NOT_FOUND.
        assertTrue(new File(host.app.getFilesDir(), FILE).delete());
        events.clear();
        host.app.startService(Audio535551_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", events.get(0));

        events.clear();
        // The load is started, then CANCEL goes straight to the same manager instance before
        // host.run is called; only the cancellation error is broadcast, and the status stays
        // CANCELLED_LOADING.
        host.app.startService(Audio535551_PlaylistManager.createLoadIntent(host.app, FILE));
        host.service(Audio535551_PlaylistManager.class).onStartCommand(
                new Intent(PREFIX + "action.CANCEL"), 0, 1);
        host.run();
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), events);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void refreshMenuItemExpandsAgain() throws Exception {
        Audio535551 screen = start().get();
        events.clear();

        // Refresh expands and saves again with no load before it, and the list keeps its four
        // rows.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        host.run();

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void expandHandsTheExpandedListToTheServiceWaitingForIt() throws Exception {
        // Each screen has its own manager and playlist file; n is the screen's number in the
        // expected title "Call n D" and also a distinct request code and start id.
        List<Class<? extends Activity>> screens = Arrays.asList(Audio535551.class, Audio535666.class,
                Audio535396.class, Audio535548.class, Audio545258.class);
        for (int n = 1; n <= screens.size(); n++) {
            Class<? extends Activity> type = screens.get(n - 1);
            Activity screen = host.start(type, new Intent(host.app, type)).get();
            AudioService service = host.service(AudioService.class);
            service.setPlaylist(null); // as after a restart of the service
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
            // A download-and-play for row 3 arrives; the load it asks for queues behind the expand.
            Class<?> manager = Class.forName(type.getName() + "_PlaylistManager");
            Intent load = (Intent) manager.getDeclaredMethod("createLoadIntent", Context.class, String.class)
                    .invoke(null, host.app, type.getSimpleName() + "_playlist.json");
            // Asks the service to play index 3 of this screen's playlist, and passes a pending
            // intent that starts the load of the screen's playlist file.
            Intent play = new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class);
            play.putExtra(AudioService.EXTRA_TRACK_INDEX, 3);
            play.putExtra(AudioService.EXTRA_PLAYLIST_ID, type.getName());
            play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                    PendingIntent.getService(host.app, n, load, PendingIntent.FLAG_IMMUTABLE));
            service.onStartCommand(play, 0, n);

            host.deliver(shadowOf(host.app).getNextStartedService()); // the expand alone
            // After 50 ms of looper time the service must be playing the fourth track, "Call n D",
            // from the list the expand produced.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals("Call " + n + " D", service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            // Runs the remaining queued work before the next screen starts.
            host.run();
        }
    }

    @Test
    public void repeatMenuItemsDecideWhatFollowsTrackEnd() throws Exception {
        Audio535551 screen = start().get();

        // With single repeat, the track started at row 1 plays again after its end; the long idle
        // followed by a short one lets the end and what follows it happen before the asserts.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        AudioService service = play(screen, 1);
        idle(30001);
        idle(50);
        assertEquals("Call 1 B", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // With repeat all, the end of the last row (index 3) wraps to the first, "Call 1 A".
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        play(screen, 3);
        idle(30001);
        idle(50);
        assertEquals("Call 1 A", service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // With repeat off, the end of the last row stops playback.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
        play(screen, 3);
        idle(30001);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleMenuChangesNextOrderAndModesSurviveRestart() throws Exception {
        ActivityController<Audio535551> controller = start();
        Audio535551 screen = controller.get();
        AudioService service = play(screen, 0);
        List<Integer> sequential = Arrays.asList(0, 1, 2, 3);
        // Shuffle is random, so up to 30 rounds are tried until one gives an order other than
        // plain list order.
        List<Integer> order = sequential;
        for (int round = 0; round < 30 && order.equals(sequential); round++) {
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
            // From the current track round the play order: each track once.
            order = new ArrayList<>();
            // Four presses of next from the current track must visit each of the four tracks
            // exactly once.
            for (int i = 0; i < 4; i++) {
                order.add(service.getPlaylist().getCurrentIndex());
                screen.findViewById(R.id.next).performClick();
                host.run();
                idle(50);
            }
            assertEquals(order.toString(), 4, new HashSet<>(order).size());
            int first = order.get(0);
            // Rotates the recorded order to start at 0, because play begins at whatever track is
            // current: [2, 3, 0, 1] becomes [0, 1, 2, 3] and counts as list order, while [2, 0, 3,
            // 1] becomes [0, 2, 1, 3].
            order.replaceAll(i -> (i - first + 4) % 4);
        }
        assertTrue("never left list order", !order.equals(sequential));
        // Repeat all is also set, so both modes are checked after the restart.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        controller.pause().stop().destroy();
        host.run();
        Audio535551 next = start().get();
        // A PopupMenu supplies a real Menu to inflate the options menu into; onPrepareOptionsMenu
        // must then check the modes that were saved with the playlist.
        Menu menu = new PopupMenu(next, next.findViewById(R.id.next)).getMenu();
        next.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }
}
