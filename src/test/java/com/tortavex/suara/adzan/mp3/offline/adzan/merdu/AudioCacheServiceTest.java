/*
 * Tests AudioCacheService's download path against a loopback HttpServer with three contexts: a
 * full audio body, an HTML page, and an audio body that stalls halfway until the release latch
 * opens. setUp starts the server and clears the static in-memory map for CACHE_FILE with
 * putCache(null). It also registers a local receiver that records each broadcast action in order,
 * and points the service at CACHE_FILE. Each test enqueues URLs and checks the item status, the
 * cached flag, the file on disk and the broadcasts. nextStart drops the in-memory map again, so a
 * fresh service instance has to read the cache file.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** AudioCacheService against a loopback HTTP server: cancel, refused answers, the cache file read by the next start. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Cache file name shared by the service under test and by each fresh instance the tests build.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private HttpServer server;
    private String base;
    /**
     * Holds the slow handler mid-body. The cancel test opens it after the cancel, and tearDown
     * opens it again so no handler thread stays blocked when the server stops; a second countDown
     * on a latch of 1 has no effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AppHost host;
    private AudioCacheService service;
    /**
     * Actions in arrival order. The cancel test compares the first and last index of CANCELLED to
     * tell whether more than one arrived.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for base; a backlog of 0
        // means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool instead of the server's single dispatch thread, so a handler blocked on
        // release does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        // Each handler answers 200 with the declared body length. /missing.mp3 has no context, so
        // the server answers it with 404.
        server.createContext("/a.mp3", ex -> send(ex, "audio/mpeg", new byte[4096], false));
        // An HTML content type under an .mp3 path, which htmlAnswerAndMissingFileEndInError
        // expects the service to refuse.
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", new byte[4096], true));
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        // Clears any map an earlier test left in the static cache for CACHE_FILE.
        AudioCacheService.putCache(CACHE_FILE, null);
        host = new AppHost();
        IntentFilter filter = new IntentFilter(AudioCacheService.BC_ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.BC_ACTION_ERROR);
        filter.addAction(AudioCacheService.BC_ACTION_SAVED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // An intent whose categories the filter lacks would not match, so the default category is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        service = host.service(AudioCacheService.class);
        service.setCacheFile(CACHE_FILE);
        host.run();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.enqueueDownload(url);
        AppHost.idle();
        // The download runs in FileDownloader, which the service starts. The shadow application
        // recorded that start intent, and the test builds the service from it by hand with startId
        // 1.
        Intent request = shadowOf(host.app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Waits for the DOWNLOADING state, so the cancel hits a running download and not a queued
        // one.
        host.waitFor(() -> service.getItem(url).status == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // The cancel also arrives as a started-service intent, delivered to the same
        // FileDownloader as startId 2 before it is destroyed.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.destroy();
        // Lets the slow handler send the rest, so the download thread's blocked read returns and
        // the thread can stop.
        release.countDown();
        // The second CANCELLED comes from the download thread when it has stopped.
        host.waitFor(() -> broadcasts.lastIndexOf(FileDownloader.BROADCAST_CANCELLED)
                != broadcasts.indexOf(FileDownloader.BROADCAST_CANCELLED));
        // A cancelled item keeps the CANCELLED state, is not cached and leaves no file at its
        // path.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() throws Exception {
        // Two refusals: an HTML content type and a 404. The list is cleared for each URL, so the
        // error broadcast is checked for both.
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            broadcasts.clear();
            service.enqueueDownload(url);
            host.run();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_ERROR));
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cacheMapIsReadByTheNextStart() throws Exception {
        String url = base + "/a.mp3";
        service.enqueueDownload(url);
        host.run();
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_SAVED));
        // nextStart shows the record was written to the file and is not only in this instance's
        // map.
        assertTrue(nextStart().isCached(url));

        service.enqueueDownload(url); // already on disk: no download, no foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAskedBeforeTheCacheFileIsSetIsKeptInIt() throws Exception {
        String url = base + "/a.mp3";
        // Clears the map setUp's service loaded, so the new instance has no map for CACHE_FILE
        // when the request arrives.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download intent is handled before any cache file is set; the test expects the
        // request to be held and filed under CACHE_FILE once it is set.
        next.onStartCommand(new Intent(AudioCacheService.DOWNLOAD_ACTION)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        next.setCacheFile(CACHE_FILE);
        // Checked before host.run, so the URL must be tracked as soon as the file is set, before
        // the download ends.
        assertTrue(next.isTracked(url));
        host.run();
        assertTrue(next.isCached(url));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String url = base + "/a.mp3";
        service.enqueueDownload(url);
        // The cache file changes while the download is queued. The result must go into CACHE_FILE,
        // the file current at enqueue time, and not into other.dat.
        service.setCacheFile("other.dat");
        host.run();
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheService.getCache(CACHE_FILE).isCached(url));
        // DOWNLOADED is still broadcast even though the service's current file is now other.dat.
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_DOWNLOADED));
        assertTrue(nextStart().isCached(url));
    }

    /** Forgets the cache map in memory and starts another service instance on the shared cache file. */
    private AudioCacheService nextStart() throws Exception {
        // Without this, the new instance would use the map still held in memory, and the check
        // would never reach the file.
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCacheFile(CACHE_FILE);
        host.run();
        return next;
    }

    /**
     * Sends the first half of the body and flushes it before any wait, so the client sees the
     * download begin; with slow set, the rest waits for release. Example: 4096 bytes go out as
     * 2048 then 2048, and a 7-byte body would go out as 3 then 4.
     */
    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body, 0, body.length / 2);
        out.flush();
        if (slow) {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still writes the second half.
                Thread.currentThread().interrupt();
            }
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        // Closing the exchange ends the response, whose length sendResponseHeaders already fixed.
        exchange.close();
    }
}
