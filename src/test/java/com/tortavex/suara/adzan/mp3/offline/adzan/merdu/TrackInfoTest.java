/*
 * Tests the track info dialog of Audio535551, one case on Audio535666, and MetadataLoadTask, which
 * reads a station's statistics page. A loopback HttpServer serves /7.html with a page and status
 * code that tests change, counts hits and can hold each request on a latch. Asset tags come from
 * ShadowMediaMetadataRetriever, keyed by the asset's offset through the data source transform set
 * in setUp. savePlaylist writes the file each screen's manager loads, with row 0 an asset and row
 * 1 a stream on the local server. info opens the dialog for a row and waits until it shows.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" from a row's context menu on Audio535551 (and a bad page on Audio535666): tags, station lines, bad page, cancel, rotation; the /7.html reader. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Counts requests to the page so tests can prove it was fetched only once.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the handler while hold is set, until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * These fields are volatile because server threads read them while the test thread sets them.
     */
    private volatile boolean hold;
    private volatile int code = 200;
    /**
     * Fields in order: current listeners 3, online 1, peak 9, max 100, unique 2, bitrate 128, then
     * the song.
     */
    private volatile String page = "<html><body>3,1,9,100,2,128,Artist - Song</body></html>";
    private String stream;
    private AppHost host;
    private ActivityController<Audio535551> controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", ex -> {
            // Counted before any hold, so a held request already shows in hits.
            hits.incrementAndGet();
            try {
                if (hold) release.await();
            } catch (InterruptedException ignored) {
            }
            byte[] b = page.getBytes(UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        stream = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/stream";
        // Maps a file descriptor data source to "asset@" plus its offset, the same key tagAsset
        // and the exception test register under, so the retriever finds them when reading the
        // asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new AppHost();
        savePlaylist(host.app, Audio535551.class, stream, "stream");
        controller = host.start(Audio535551.class, new Intent(host.app, Audio535551.class));
    }

    @After
    public void tearDown() {
        // Frees a handler still held on the latch before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    /** Saves a fresh playlist file (asset row 0, row 1 of that url and type) where the screen's playlist manager loads it. */
    static void savePlaylist(Context app, Class<?> screen, String url, String type) throws Exception {
        String name = screen.getSimpleName();
        String json = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"" + screen.getName()
                + "\",\"name\":\"Calls\",\"folder\":\"" + name + "\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":["
                + "{\"url\":\"call_1.wav\",\"title\":\"Call 1 A\",\"description\":\"First sample\",\"type\":\"asset\"},"
                + "{\"url\":\"" + url + "\",\"title\":\"Radio\",\"description\":\"Live\",\"type\":\"" + type + "\"}]}";
        try (OutputStream out = app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(UTF_8));
        }
    }

    private Audio535551 info(int row) throws Exception {
        Audio535551 screen = controller.get();
        AppHost.choose(screen, row, "Track info");
        // The test waits for both the screen's flag and a visible dialog, because the dialog
        // appears only after background work.
        host.waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static String text(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view yields null, so assertNull means the field was left out of the dialog.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void tagAsset(int key, String value) throws Exception {
        // The descriptor is opened only to learn the asset's start offset, which forms the key.
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio535551/call_1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + afd.getStartOffset()), key, value);
        afd.close();
    }

    @Test
    public void assetTrackShowsTitleAndTags() throws Exception {
        tagAsset(METADATA_KEY_ARTIST, "Imam");
        tagAsset(METADATA_KEY_ALBUM, "Calls");
        tagAsset(METADATA_KEY_YEAR, "2001");
        info(0);
        assertEquals("Call 1 A", text(R.id.title_text));
        assertEquals("Imam", text(R.id.artist_text));
        assertEquals("Calls", text(R.id.album_text));
        assertEquals("2001", text(R.id.year_text));
        assertEquals("First sample", text(R.id.description_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsStationLines() throws Exception {
        info(1);
        // The title joins the row title, an empty line and the song from the page; the station
        // lines come from the same fields, for example "Listeners: 3 (2 unique)".
        assertEquals("Radio\n\nArtist - Song", text(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        assertEquals("Live", text(R.id.description_text));
    }

    @Test
    public void badPageIsRememberedAndNotFetchedAgain() throws Exception {
        page = "<html><body>not stats</body></html>";
        Audio535551 screen = info(1);
        // The screen remembers the stream url whose page could not be read.
        assertEquals(stream, screen.lastBadHtml);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // A second info makes no new request (hits stays 1) and shows the title without a song and
        // empty station text.
        info(1);
        assertEquals(1, hits.get());
        assertEquals("Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void audio535666AsksAHostWithoutPageOnce() throws Exception {
        // A 404 page on the other screen: info is asked twice, but the page is fetched once.
        code = 404;
        savePlaylist(host.app, Audio535666.class, stream, "stream");
        Audio535666 screen = host.start(Audio535666.class, new Intent(host.app, Audio535666.class)).get();
        for (int i = 0; i < 2; i++) {
            AppHost.choose(screen, 1, "Track info");
            host.waitFor(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
        assertEquals(stream, screen.lastBadHtml);
        assertEquals(1, hits.get());
        assertEquals("Radio", screen.trackInfoTitle);
    }

    @Test
    public void unreadableTagsShowTitleAndDescriptionOnly() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio535551/call_1.wav");
        // The retriever throws for this asset, so no tags are shown, but the title and description
        // still are.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()),
                new IllegalArgumentException());
        info(0);
        assertEquals("Call 1 A", text(R.id.title_text));
        assertEquals("First sample", text(R.id.description_text));
        assertNull(text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.year_text));
        assertNull(text(R.id.shoutcast_text));
    }

    @Test
    public void cancellingProgressDialogStopsTask() throws Exception {
        // Holds the response so the task is still running when the progress dialog is cancelled.
        hold = true;
        Audio535551 screen = controller.get();
        AppHost.choose(screen, 1, "Track info");
        // The task is kept here to check it after the screen drops its own reference.
        AsyncTask<?, ?, ?> task = screen.metadataTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Waits until the request reaches the server, so the cancel happens in the middle of the
        // fetch.
        host.waitFor(() -> hits.get() == 1);
        progress.cancel();
        AppHost.idle();
        // Cancelling clears the screen's task and closes the progress dialog straight away.
        assertNull(screen.metadataTask);
        assertFalse(progress.isShowing());
        release.countDown();
        // After the held response is released the task finishes, yet no info dialog appears: the
        // latest dialog is still the cancelled progress one.
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /* Robolectric neither restores managed dialogs on recreate() nor prepares a dialog it shows again; the
       tests do what the framework does: showDialog(id) on the new instance creates and prepares it. */

    @Test
    public void shownInfoSurvivesRotation() throws Exception {
        tagAsset(METADATA_KEY_ARTIST, "Imam");
        info(0);
        // The info shown before rotation, including the artist tag read then, must appear again on
        // the new instance.
        controller.recreate();
        Audio535551 screen = controller.get();
        screen.showDialog(2);
        host.run();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Call 1 A", text(R.id.title_text));
        assertEquals("Imam", text(R.id.artist_text));
        assertEquals("First sample", text(R.id.description_text));
    }

    @Test
    public void rotationWhileLoadingAssetTagsStillShowsInfo() throws Exception {
        // An executor that drops every task leaves the tag task queued but never run; the default
        // executor is restored right after.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        AppHost.choose(controller.get(), 0, "Track info");
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        Audio535551 screen = controller.get();
        // Although the task never ran, the new instance must still reach the info with the row's
        // title and description.
        screen.showDialog(3); // restored before the playlist is loaded again
        host.waitFor(() -> screen.showingTrackInfo);
        assertEquals("Call 1 A", screen.trackInfoTitle);
        assertEquals("First sample", screen.trackInfoDescription);
    }

    private String load(String url) throws Exception {
        StringBuilder out = new StringBuilder();
        // Runs the task directly, appending "status " per status report (" other url " if the
        // reported url differs), then the fields in the order below, or "empty" for the empty
        // metadata; a 404 gives "-1 empty".
        MetadataLoadTask task = new MetadataLoadTask(new MetadataLoadTask.DownloadListener() {
            @Override
            public void onItemResolved(ShoutcastMetadata m) {
                out.append(m == ShoutcastMetadata.empty() ? "empty" : m.currentListeners + "," + m.online + ","
                        + m.peakListeners + "," + m.maxListeners + "," + m.uniqueListeners + "," + m.bitrate
                        + "," + m.getNowPlaying());
            }

            @Override
            public void onStatus(String reported, int status) {
                out.append(status).append(reported.equals(url) ? " " : " other url ");
            }
        });
        task.execute(url);
        host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return out.toString();
    }

    @Test
    public void statisticsLineIsReadWhateverItsCaseSpacingAndSong() throws Exception {
        // Upper-case tags, a body attribute, line breaks and spaces around numbers are all
        // tolerated; everything after the sixth comma is the song, commas included, as in "A, B -
        // C".
        page = "<HTML><BODY bgcolor=\"#fff\">\n 5 , 0 ,7,50,4,64,A, B - C\n</BODY></HTML>";
        assertEquals("5,0,7,50,4,64,A, B - C", load(stream));
        // A song with non-ASCII letters comes through unchanged, and a successful read reports no
        // status at all.
        page = "<html><body>3,1,9,100,2,128,İstanbul</body></html>";
        assertEquals("3,1,9,100,2,128,İstanbul", load(stream));
    }

    @Test
    public void unusablePagesReportTheirCodes() throws Exception {
        // An HTTP error and a string that is not a url both report -1.
        code = 404;
        assertEquals("-1 empty", load(stream));
        assertEquals("-1 empty", load("not a url"));
        code = 200;
        // Pages that are read but hold no usable statistics report -3: no body element, only six
        // fields, or a field that is not a number.
        for (String bad : new String[] {"<html>3,1,9,100,2,128,S</html>", "<body>3,1,9,100,2,128</body>",
                "<body>3,1,x,100,2,128,S</body>"}) {
            page = bad;
            assertEquals(bad, "-3 empty", load(stream));
        }
        // The port was bound and then closed, so nothing listens on it; connecting fails and
        // reports -2.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        assertEquals("-2 empty", load("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + closed.getLocalPort() + "/stream"));
    }
}
