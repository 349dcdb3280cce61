/*
 * Drives Audio535551 and AudioService together. Each test gets a fresh AppHost whose shadow player
 * reports 30 s tracks that are ready after 10 ms. It opens the screen, waits for four rows, then
 * taps rows or controls, or sends intents straight to the service. after() moves the fake
 * main-looper clock forward so preparation, progress and track ends happen. The second half
 * listens to the service's local broadcasts and checks positions, error order and the foreground
 * notification.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tortavex.suara.adzan.mp3.offline.adzan.merdu.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Audio535551's track list and player controls driving AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Audio535551PlaybackTest {

    private AppHost host;
    private ActivityController<Audio535551> controller;
    private Audio535551 screen;
    private RecyclerView list;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Clears AudioService's cache entry before the service exists, so a state kept by an
        // earlier test is not restored.
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
        host = new AppHost();
        open();
        // This is the same instance AppHost already bound for the screen, because service()
        // creates each type only once.
        service = host.service(AudioService.class);
    }

    private void open() throws Exception {
        controller = host.start(Audio535551.class, new Intent(host.app, Audio535551.class));
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // Waiting is needed because the list may fill off the main thread; the four tracks are
        // titled "Call 1 A" to "Call 1 D".
        host.waitFor(() -> list.getAdapter().getItemCount() == 4);
    }

    private void after(long millis) throws Exception {
        // idleFor advances the fake clock and fires delayed posts such as player preparation and
        // completion; run() then delivers any service intents those posts started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private View row(int index) {
        // A RecyclerView creates no view holders until it is measured and laid out, so
        // findViewHolderForAdapterPosition would otherwise return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private void tap(int index) throws Exception {
        row(index).performClick();
        host.run();
        // The extra 20 ms passes the player's 10 ms preparation, so the track is Playing when tap
        // returns.
        after(20);
    }

    private void click(int id) throws Exception {
        assertTrue(screen.findViewById(id).performClick());
        host.run();
        after(20);
    }

    /** Plays the current track to its end and lets the next one get ready. */
    private void trackEnds() throws Exception {
        // 30 s reaches the end of the track, and the following 20 ms lets the next track prepare.
        after(30_000);
        after(20);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappingRowPlaysTrack() throws Exception {
        tap(1);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Call 1 B", service.getCurrentItem().title);
        assertEquals("Call 1 B", text(R.id.track_title));
        // The 30000 ms duration gives 30 s, shown as "0:30".
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        after(2_000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void controlsActOnServiceAndScreenFollows() throws Exception {
        click(R.id.play); // no track chosen yet: the first
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Call 1 A", text(R.id.track_title));
        after(5_000);
        click(R.id.pause);
        assertEquals(PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        click(R.id.play);
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        // Pausing came after 5 s of playback, so a position below 5000 would mean the track
        // restarted.
        assertTrue(service.getPosition() >= 5_000); // resumed, not restarted
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals(1, current());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Call 1 B", text(R.id.track_title));

        click(R.id.prev);
        assertEquals(0, current());
        assertEquals("Call 1 A", text(R.id.track_title));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.run();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void pauseLeavesTimeShown() throws Exception {
        tap(1);
        after(500); // one blink tick: hidden
        assertFalse(shown(R.id.time_current));
        click(R.id.pause);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void homeAndBackOrReopeningWhilePlayingKeepsCurrentTrack() throws Exception {
        click(R.id.indicator_repeat); // one
        tap(1);
        // Simulates leaving with Home and returning; destroy followed by open() then simulates
        // reopening from scratch.
        controller.pause().stop();
        controller.restart().resume();
        host.run();
        assertEquals(1, current());
        controller.pause().stop().destroy();
        host.run();
        open();
        assertEquals(1, current());
        assertNotNull(((android.widget.ImageView) row(1).findViewById(R.id.status)).getDrawable());
        trackEnds();
        // Repeat one is on, so the track end replays track 1 instead of moving to 2.
        assertEquals(1, current());
        click(R.id.prev);
        assertEquals(0, current());
    }

    @Test
    public void seekBarSeeks() throws Exception {
        tap(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The bar's maximum is the track duration in milliseconds.
        assertEquals(30_000, bar.getMax());
        // fromUser true makes the listener treat the call as a user drag, which seeks the service.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12_000, true);
        host.run();
        assertEquals(12_000, service.getPosition());
        assertEquals(12_000, bar.getProgress());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void repeatModesTakeEffectAtTrackEnd() throws Exception {
        click(R.id.indicator_repeat); // one
        tap(3);
        trackEnds();
        // With repeat one, track 3 replays. With all, it wraps from 3 to 0. With off, it advances
        // from 0 to 1, and at the last track (3) playback stops.
        assertEquals(3, current());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        click(R.id.indicator_repeat); // all
        trackEnds();
        assertEquals(0, current());
        assertEquals(PlaybackState.Playing, service.getPlaybackState());

        click(R.id.indicator_repeat); // off
        trackEnds();
        assertEquals(1, current());
        tap(3);
        trackEnds();
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shuffleChangesPlayOrderAtTrackEnd() throws Exception {
        click(R.id.indicator_repeat); // one
        click(R.id.indicator_repeat); // all
        boolean shuffled = false;
        // Shuffle is random, so up to ten tries are made. The order "0123" is the same as
        // unshuffled play and does not count as shuffled, yet every try must still play four
        // different tracks.
        for (int attempt = 0; attempt < 10 && !shuffled; attempt++) {
            click(R.id.indicator_shuffle); // on: a new play order
            tap(0);
            Set<Integer> played = new HashSet<>();
            StringBuilder order = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                played.add(current());
                order.append(current());
                trackEnds();
            }
            assertEquals(4, played.size());
            shuffled = !"0123".equals(order.toString());
            click(R.id.indicator_shuffle); // off
        }
        assertTrue(shuffled);
        tap(0);
        trackEnds();
        // With shuffle off again, the order is sequential once more, so 0 is followed by 1.
        assertEquals(1, current());
    }

    @Test
    public void shareSendsNowPlayingText() throws Exception {
        tap(1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        // Sharing may be wrapped in a chooser; the real send Intent is then its EXTRA_INTENT.
        if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
            sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Call 1 B", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackShowsError() throws Exception {
        // Pointing the track at a file that does not exist makes its preparation fail.
        service.getPlaylist().getItem(2).url = "missing.wav";
        tap(2);
        assertEquals(PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play Call 1 C", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void rowShowsTrackAndBuildsScreenContextMenu() throws Exception {
        View row = row(1);
        assertEquals("Call 1 B", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // ContextMenuBuilder is a hidden platform class, so it is built through reflection to
        // collect the row's menu.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row.createContextMenu(menu);
        assertTrue(menu.size() > 0);
        // The first entry is expected in group 6 with id 1 and the track-info title.
        assertEquals(6, menu.getItem(0).getGroupId());
        assertEquals(1, menu.getItem(0).getItemId());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        tap(1);
        assertNotNull(((android.widget.ImageView) row(1).findViewById(R.id.status)).getDrawable());
    }

    // AudioService rules

    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, int index) throws Exception {
        // Builds an explicit intent carrying the action and a track index; run() delivers it
        // through onStartCommand.
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
        host.run();
    }

    @Test
    public void positionAndDurationAreMinusOneWhenUnknown() throws Exception {
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // A 500 ms preparation keeps the player in Preparing long enough to see -1 for both
        // values.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 500));
        row(0).performClick();
        host.run();
        assertEquals(PlaybackState.Preparing, service.getPlaybackState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // 600 ms passes the 500 ms preparation, so the duration becomes known.
        after(600);
        assertEquals(30_000, service.getDuration());
        click(R.id.pause);
        assertTrue(service.getPosition() >= 0);
        send(AudioService.ACTION_STOP, 0);
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void everyStateChangeCarriesStateAndErrorsFollowStop() throws Exception {
        listen();
        String url = "http://127.0.0.1:9/bad.mp3";
        AudioItem remote = service.getPlaylist().getItem(3);
        remote.url = url;
        remote.source = AudioItem.Source.REMOTE;
        // Makes setting that URL as the data source throw, so track 3 can never prepare.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("bad"));
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Records every player's shadow so the test can raise an error on the newest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(shadow));

        send(AudioService.ACTION_PLAY, 0);
        after(20);
        send(AudioService.ACTION_PAUSE, 0);
        send(AudioService.ACTION_PLAY, 0);
        created.get(created.size() - 1).invokeErrorListener(1, 0);
        host.run();
        send(AudioService.ACTION_PLAY, 3);
        send(AudioService.ACTION_PLAY, 9);

        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                seen.add(PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE)).name());
            } else {
                seen.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
        // Trace of the expected list. PLAY 0 gives Preparing then Playing, PAUSE gives Paused, and
        // PLAY gives Playing. The raised error gives Stopped and then its message. PLAY 3 fails at
        // the data source with Stopped and a message. Index 9 gives only "No playlist", with no
        // state change.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped",
                "Unable to play Call 1 A", "Stopped", "Unable to play Call 1 D", "No playlist"), seen);
    }

    @Test
    public void foregroundWhilePlayingOnly() throws Exception {
        tap(0);
        // While a track plays, the service runs in the foreground with a notification titled after
        // the track.
        assertEquals("Call 1 A", shadowOf(service).getLastForegroundNotification()
                .extras.getString(android.app.Notification.EXTRA_TITLE));
        click(R.id.pause);
        // Pausing leaves the foreground but keeps the notification; only stop removes it.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
        send(AudioService.ACTION_STOP, 0);
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }
}
