package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The screen's Download entry reaches the cache service, the row shows the cached file, and a
 * file that vanished loses its cached state on the screen's next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {

    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> {
            byte[] body = new byte[2048];
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/track.mp3";
        AudioCacheService.putCache(AudioService.CACHE_FILE, null);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void downloadShowsCachedRowAndSyncDropsVanishedFile() throws Exception {
        AppHost host = new AppHost();
        Audio535551 screen = host.start(Audio535551.class, new Intent(host.app, Audio535551.class)).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        AudioItem item = ((AudioListAdapter) list.getAdapter()).getItem(0);
        item.url = url;
        item.source = AudioItem.Source.REMOTE;
        AudioCacheService cache = host.service(AudioCacheService.class);

        screen.onContextItemSelected(new RoboMenu(host.app).add(12, 0, 0, "Download"));
        host.waitFor(() -> cache.isCached(url));
        assertTrue(new File(cache.getFilePath(url)).exists());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ImageView status = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status);
        assertNotNull(status.getDrawable());

        assertTrue(new File(cache.getFilePath(url)).delete());
        screen.startCacheSync();
        host.waitFor(() -> !cache.isCached(url));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        status = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.status);
        assertNull(status.getDrawable());
        assertFalse(cache.isCached(url));
    }
}
