/*
 * Drives Audio535551's row context menu against a loopback HttpServer that serves one 2048-byte
 * audio track. Before the screen starts, setUp clears the in-memory map for
 * AudioService.CACHE_FILE and writes a saved playlist holding that single remote track. It then
 * takes the AudioCacheService instance from host. Each test picks a menu entry on row 0, waits for
 * the cache to change, and checks the file on disk, the row's status icon or the media player's
 * data source. The last two tests bring the screen back to see whether the cached state is kept or
 * dropped.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Audio535551's row context menu on a remote track: Download, Download and play, Delete download; sync of a vanished file. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    private HttpServer server;
    private String url;
    private AppHost host;
    private ActivityController<Audio535551> controller;
    private Audio535551 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // No executor is set, so requests run on the server's own dispatch thread; each answer is
        // small and never held back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length matches the body, and the download test checks this same 2048 as
            // the file length.
            ex.sendResponseHeaders(200, 2048);
            ex.getResponseBody().write(new byte[2048]);
            ex.close();
        });
        server.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/track.mp3";
        // Clears the static map for AudioService's cache file, so downloads from an earlier test
        // do not show as cached.
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
        host = new AppHost();
        // The saved playlist the manager loads: one remote track.
        String json = "{\"saved\":" + System.currentTimeMillis() + ",\"id\":\"" + Audio535551.class.getName()
                + "\",\"name\":\"Calls\",\"folder\":\"Audio535551\",\"source\":\"AUTOMATIC\",\"shuffleMode\":"
                + "\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"tracks\":[{\"url\":\"" + url
                + "\",\"title\":\"Remote\",\"type\":\"remote\"}]}";
        // Written under the screen's own playlist name before it starts, so the manager loads this
        // one-track list.
        try (OutputStream out = host.app.openFileOutput("Audio535551_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(UTF_8));
        }
        controller = host.start(Audio535551.class, new Intent(host.app, Audio535551.class));
        screen = controller.get();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ImageView rowStatus() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A MeasureSpec of 0 is UNSPECIFIED. Measuring and laying out the list gives it a size, so
        // it binds a view holder for row 0; without this, findViewHolderForAdapterPosition has
        // nothing to return.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The tests expect this icon to hold a drawable while the track is cached and none
        // otherwise.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status);
    }

    @Test
    public void downloadShowsTheCachedRowAndDeleteReturnsItToNone() throws Exception {
        AppHost.choose(screen, 0, "Download");
        // The menu choice only starts the download, so the test waits until the cache reports the
        // URL.
        host.waitFor(() -> cache.isCached(url));
        File file = new File(cache.getFilePath(url));
        // 2048 bytes is the whole body the server sent.
        assertEquals(2048, file.length());
        assertNotNull(rowStatus().getDrawable());

        // Offline: deleting the downloaded file needs no network.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppHost.choose(screen, 0, "Delete download");
        host.waitFor(() -> !cache.isCached(url));
        // The file goes with the cache entry, and the row's icon is cleared.
        assertFalse(file.exists());
        assertNull(rowStatus().getDrawable());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each MediaPlayer shadow as it is created; the last one is the player used after
        // the download.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppHost.choose(screen, 0, "Download and play");
        AudioService audio = host.service(AudioService.class);
        // Waits until playback leaves Stopped, then advances the main looper 50 ms and runs
        // pending work so queued player steps can finish before the state is read.
        host.waitFor(() -> audio.getPlaybackState() != AudioService.PlaybackState.Stopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        // Playback must come from the downloaded file's path, not from the remote URL.
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), players.get(players.size() - 1).getDataSource());
    }

    @Test
    public void nextStartShowsAnIntactDownloadAsCached() throws Exception {
        AppHost.choose(screen, 0, "Download");
        host.waitFor(() -> cache.isCached(url));
        // A full teardown followed by pending work lets the screen finish before a new host stands
        // in for a new process.
        controller.pause().stop().destroy();
        host.run();
        AudioCacheService.putCache(AudioService.CACHE_FILE, null); // a new process reads the cache file again
        // A new AppHost, so the screen and service under test are not the ones from before.
        host = new AppHost();
        screen = host.start(Audio535551.class, new Intent(host.app, Audio535551.class)).get();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        host.waitFor(() -> restarted.isCached(url));
        assertNotNull(rowStatus().getDrawable());
    }

    @Test
    public void nextStartDropsTheCachedStateOfAVanishedFile() throws Exception {
        AppHost.choose(screen, 0, "Download");
        host.waitFor(() -> cache.isCached(url));
        // Removes the file while the cache still lists it as cached.
        assertTrue(new File(cache.getFilePath(url)).delete());
        controller.stop();
        // Brings the same screen back without recreating it; the test expects this return to drop
        // the entry whose file is gone.
        controller.restart();
        host.waitFor(() -> !cache.isCached(url));
        assertNull(rowStatus().getDrawable());
    }
}
