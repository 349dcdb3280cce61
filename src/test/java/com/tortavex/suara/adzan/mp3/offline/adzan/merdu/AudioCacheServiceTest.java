package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * The cache jobs against a loopback HTTP server: download, download and play, cancel, delete,
 * refused answers, and the cache file read back by the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String CACHE_FILE = "audio_cache.dat";

    private HttpServer server;
    private String base;
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private AudioCacheService service;
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", ex -> send(ex, "audio/mpeg", new byte[4096], false));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", "<html/>".getBytes(), false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", new byte[4096], true));
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        AppHost.newBroadcastManager();
        AudioCacheService.putCache(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter(AudioCacheService.BC_ACTION_DOWNLOADED);
        filter.addAction(AudioCacheService.BC_ACTION_ERROR);
        filter.addAction(AudioCacheService.BC_ACTION_DELETED);
        filter.addAction(AudioCacheService.BC_ACTION_SAVED);
        filter.addAction(AudioCacheService.BC_ACTION_LOADED);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static singleton that outlives the test, so every receiver goes.
        for (ServiceController<AudioCacheService> controller : started) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadStoresTheFileAndMarksItCached() throws Exception {
        String url = base + "/a.mp3";
        assertTrue(service.enqueueDownload(url));
        pump();
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).status);
        assertEquals(4096, new File(service.getFilePath(url)).length());
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_DOWNLOADED));
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDone() throws Exception {
        Intent play = new Intent("test.PLAY").setClassName(app, AudioService.class.getName());
        PendingIntent pending = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        service.download(base + "/a.mp3", false, true, pending);
        pump();
        assertEquals(1, otherStarts.size());
        assertEquals("test.PLAY", otherStarts.get(0).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        service.enqueueDownload(url);
        idle();
        Intent request = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        waitFor(() -> service.getItem(url).status == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        downloader.destroy();
        release.countDown();
        // The second CANCELLED comes from the download thread when it has stopped.
        waitFor(() -> broadcasts.lastIndexOf(FileDownloader.BROADCAST_CANCELLED)
                != broadcasts.indexOf(FileDownloader.BROADCAST_CANCELLED));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/a.mp3";
        service.enqueueDownload(url);
        pump();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());
        assertTrue(service.deleteItem(url));
        waitFor(() -> !service.isCached(url));
        assertFalse(file.exists());
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_DELETED));
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() throws Exception {
        for (String url : new String[] {base + "/page.mp3", base + "/missing.mp3"}) {
            broadcasts.clear();
            service.enqueueDownload(url);
            pump();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).status);
            assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_ERROR));
            assertFalse(service.isCached(url));
        }
    }

    @Test
    public void cacheMapIsReadByTheNextStart() throws Exception {
        String url = base + "/a.mp3";
        service.enqueueDownload(url);
        pump();
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_SAVED));
        AudioCacheService.putCache(CACHE_FILE, null);
        AudioCacheService next = startCacheService();
        assertTrue(next.isCached(url));
    }

    @Test
    public void downloadForAnEarlierCacheFileIsRecordedThere() throws Exception {
        String url = base + "/a.mp3";
        service.enqueueDownload(url);
        service.setCacheFile("other.dat");
        pump();
        assertFalse(service.isTracked(url));
        assertTrue(AudioCacheService.getCache(CACHE_FILE).isCached(url));
        assertTrue(broadcasts.contains(AudioCacheService.BC_ACTION_DOWNLOADED));
        AudioCacheService.putCache(CACHE_FILE, null);
        assertTrue(startCacheService().isCached(url));
    }

    private AudioCacheService startCacheService() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        controller.get().setCacheFile(CACHE_FILE);
        pump();
        return controller.get();
    }

    /**
     * Runs every service started so far: IntentServices on this thread, on a fresh instance;
     * anything else is only recorded.
     */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        idle();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                handle.invoke(Robolectric.buildService((Class<IntentService>) type, intent).create().get(), intent);
            } else {
                otherStarts.add(intent);
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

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
                Thread.currentThread().interrupt();
            }
        }
        out.write(body, body.length / 2, body.length - body.length / 2);
        exchange.close();
    }
}
