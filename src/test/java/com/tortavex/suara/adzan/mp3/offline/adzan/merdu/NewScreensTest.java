/*
 * Runs the same checks once for each of three screens. Each screen is given as a class name and
 * its digit n, which appears in titles such as "Call 3 C" for n = 3. setUp resolves the Activity
 * class by reflection in this test's package, and resource ids are looked up by names built from
 * the screen name, so each screen needs ids, arrays and strings that follow that pattern. The
 * tests open the screen from MainActivity, play a tapped row, and show the track info dialog for
 * an asset row and a stream row. They also save and reload the screen's playlist file.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs on each of Audio535396, Audio535548 and Audio545258: launcher, own playlist, playback,
 * track info, playlist file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NewScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // {0} names each run after the screen. Each pair holds the class simple name and the digit
        // used in its titles.
        return Arrays.asList(new Object[][] {{"Audio535396", "3"}, {"Audio535548", "4"}, {"Audio545258", "5"}});
    }

    private final String name;
    private final String n;
    private Class<? extends Activity> type;
    private AppHost host;
    private HttpServer server;

    public NewScreensTest(String name, String n) {
        this.name = name;
        this.n = n;
    }

    @Before
    public void setUp() throws Exception {
        // Class.forName fails for a name not in this package, and asSubclass fails for a class
        // that is not an Activity.
        type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        host = new AppHost();
    }

    private int res(String kind, String entry) {
        // getIdentifier returns 0 when no resource has that name, so a wrongly named resource
        // fails at its later lookup.
        return host.app.getResources().getIdentifier(entry, kind, host.app.getPackageName());
    }

    private ActivityController<? extends Activity> start() throws Exception {
        return host.start(type, new Intent(host.app, type));
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 1000 by 2000 size gives the list room to lay out every row the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static List<String> rows(Activity screen) {
        RecyclerView list = list(screen);
        List<String> titles = new ArrayList<>();
        // Reads every adapter position; a row that was not laid out would have no view holder
        // here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensFromLauncherAndListsOwnPlaylist() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher button id is the screen name in lower case, such as audio535396.
        main.findViewById(res("id", name.toLowerCase())).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());

        Activity screen = host.start(type, intent).get();
        Resources r = host.app.getResources();
        String[] titles = r.getStringArray(res("array", name + "_track_titles"));
        assertEquals(r.getString(res("string", name + "_activity_title")), screen.getTitle().toString());
        // The first two titles come from the screen's resource array and the last two are fixed;
        // for n = 3 these are "Call 3 C" and "Call 3 D".
        assertEquals(Arrays.asList(titles[0], titles[1], "Call " + n + " C", "Call " + n + " D"), rows(screen));
    }

    @Test
    public void tappedTrackPlays() throws Exception {
        Activity screen = start().get();
        // Row 2 is the third track, "Call n C".
        list(screen).findViewHolderForAdapterPosition(2).itemView.performClick();
        // Runs pending work, advances the main looper 50 ms, then runs again so the steps queued
        // by the tap finish before the state is read.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.run();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Call " + n + " C", service.getCurrentItem().title);
        assertEquals("Call " + n + " C", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
    }

    /** Shows the row's track info from its context menu and returns the info dialog once shown. */
    private Dialog info(Activity screen, int row) throws Exception {
        AppHost.choose(screen, row, "Track info");
        // Waits both for the dialog to show and for its title field, since a dialog caught before
        // its content is set has no title_text.
        host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsAssetTagsAndStationLines() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            // Read against the expected lines below, field by field: 3 listeners, 1 for online, 9
            // peak, 100 max, 2 unique, 128 kbps, then the song.
            byte[] b = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>".getBytes(UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // The stream row points at /stream, but only /7.html is served, and that page is what
        // fills the stream lines.
        String stream = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stream";
        // A fresh playlist file where the manager loads it: asset row 0, stream row 1.
        String json = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"" + type.getName() + "\",\"name\":\"Calls\","
                + "\"folder\":\"" + name + "\",\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"tracks\":[{\"url\":\"call_1.wav\",\"title\":\"Call " + n + " A\","
                + "\"description\":\"First sample\",\"type\":\"asset\"},{\"url\":\"" + stream + "\","
                + "\"title\":\"Radio\",\"description\":\"Live\",\"type\":\"stream\"}]}";
        // Written before the screen starts, so the manager reads it in place of its own list;
        // getFileStreamPath is where openFileOutput writes.
        Files.write(host.app.getFileStreamPath(name + "_playlist.json").toPath(), json.getBytes(UTF_8));
        // Data sources opened from a file descriptor are keyed by its offset, so the metadata
        // below can be attached to the key the asset will have once the screen opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // openFd supplies the asset's start offset, the same value the transform builds the key
        // from.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(name + "/call_1.wav")) {
            DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist " + n);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album " + n);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "200" + n);
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Genre " + n);
        }

        Dialog dialog = info(start().get(), 0);
        assertEquals("Call " + n + " A", text(dialog, R.id.title_text));
        assertEquals("Artist " + n, text(dialog, R.id.artist_text));
        assertEquals("Album " + n, text(dialog, R.id.album_text));
        // Audio545258 lays its dialog out differently: the year row shows the genre, the station
        // row is titled Comment and hidden for an asset, and the description row shows the link,
        // which is the track url.
        boolean genre = name.equals("Audio545258");
        if (genre) {
            assertEquals("Genre", text(dialog, R.id.year_heading));
            assertEquals("Genre " + n, text(dialog, R.id.year_text));
            assertEquals("Comment", text(dialog, R.id.shoutcast_heading));
            assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals("Link", text(dialog, R.id.description_heading));
            assertEquals("call_1.wav", text(dialog, R.id.description_text));
        } else {
            assertEquals("200" + n, text(dialog, R.id.year_text));
            assertEquals("First sample", text(dialog, R.id.description_text));
        }

        // Robolectric prepares a managed dialog only when it creates it: the stream goes on a new screen.
        dialog = info(start().get(), 1);
        // The stream title is followed by the song from the station page after a blank line.
        assertEquals("Radio\n\nArtist - Song", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        // Audio545258 shows the stream url in its Link row, and the other screens show the
        // description.
        assertEquals(genre ? stream : "Live", text(dialog, R.id.description_text));
    }

    @Test
    public void playlistManagerSavesAndLoadsOwnFile() throws Exception {
        ActivityController<? extends Activity> first = start();
        File file = host.app.getFileStreamPath(name + "_playlist.json");
        // The playlist file exists as soon as the screen has started.
        assertTrue(file.exists());
        // A full teardown and pending work let the screen write its playlist before the file is
        // read.
        first.pause().stop().destroy();
        host.run();

        String json = new String(Files.readAllBytes(file.toPath()), UTF_8);
        assertTrue(json, json.contains("Call " + n + " D"));
        // Renames only the fourth title in the saved JSON, so the next start can show it only by
        // reading the file.
        Files.write(file.toPath(), json.replace("Call " + n + " D", "Saved " + n + " D").getBytes(UTF_8));

        // Index 3 is the fourth row, the one renamed in the file.
        assertEquals("Saved " + n + " D", rows(start().get()).get(3));
    }
}
