/*
 * Unit-tests Playlist directly: advance and previous under each repeat mode, the shuffled play
 * order, expansion of input rows by PlaylistExpander, and JSON save and load through
 * PlaylistLoader. The tracks helper builds plain playlists with the urls t0, t1 and so on. The
 * check helper sets a start index, advances once and asserts both the return value and the new
 * index. The expansion test serves an M3U list from a loopback HttpServer, which tearDown stops.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Playlist rules: advance/previous, shuffle order, M3U expansion and the JSON loader. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    private static Playlist tracks(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i;
        }
        // Only urls are given; the null title, description and type arrays leave each row without
        // them.
        return new Playlist.PlaylistExpander("id", "name").addTracks(files, null, null, null).build();
    }

    private static void check(Playlist p, int from, Playlist.AdvanceReason reason, boolean result,
                              int to) {
        p.setCurrentIndex(from);
        // The message names the repeat mode, the reason and the start index, so a failing case can
        // be told apart.
        assertEquals(p.repeatMode + " " + reason + " from " + from, result, p.advance(reason));
        assertEquals(p.repeatMode + " " + reason + " from " + from, to, p.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        // An empty list can neither advance nor go back.
        Playlist empty = tracks(0);
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.previous());

        Playlist p = tracks(3);
        // From -1, meaning no current track, a completed track moves to the first.
        check(p, -1, Playlist.AdvanceReason.COMPLETED, true, 0);
        // Under the starting mode a manual next wraps from the last track to the first, but a
        // completed last track returns false and stays at 2.
        check(p, 2, Playlist.AdvanceReason.MANUAL, true, 0);
        check(p, 2, Playlist.AdvanceReason.COMPLETED, false, 2);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track only when it completed; a manual next still moves on.
        check(p, 1, Playlist.AdvanceReason.COMPLETED, true, 1);
        check(p, 1, Playlist.AdvanceReason.MANUAL, true, 2);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps even when the last track completed.
        check(p, 2, Playlist.AdvanceReason.COMPLETED, true, 0);

        // previous wraps from the first track to the last, and from -1 it also lands on the last.
        p.setCurrentIndex(0);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderCoversEachTrackOnceFromCurrent() {
        // Every length from 1 to 6, with 20 shuffles for each.
        for (int n = 1; n <= 6; n++) {
            for (int round = 0; round < 20; round++) {
                Playlist p = tracks(n);
                p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
                // round % (n + 1) - 1 cycles through -1 to n - 1; for n = 3, round 5 gives 0.
                int current = round % (n + 1) - 1; // -1 = none: lazy order
                p.setCurrentIndex(current);
                // With a current track, shuffle() builds the order starting there; without one,
                // the first manual advance picks where the order starts.
                if (current >= 0) {
                    p.shuffle();
                } else {
                    assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
                    current = p.getCurrentIndex();
                }
                List<Integer> seen = new ArrayList<>();
                // Completed advances walk the order until it runs out, at which point advance
                // returns false.
                do {
                    seen.add(p.getCurrentIndex());
                } while (p.advance(Playlist.AdvanceReason.COMPLETED));
                // Each track appears once and the walk starts at the current one.
                assertEquals(seen.toString(), n, new HashSet<>(seen).size());
                assertEquals(current, (int) seen.get(0));
                // A manual advance after the end starts the same order again at its first track,
                // and previous from there goes to its last track.
                p.advance(Playlist.AdvanceReason.MANUAL);
                assertEquals(current, p.getCurrentIndex());
                p.previous();
                assertEquals(seen.get(n - 1), (Integer) p.getCurrentIndex());
                // Shuffling changes only the play order; each position still holds the url it was
                // built with.
                for (int i = 0; i < n; i++) {
                    assertEquals("t" + i, p.getUrlAt(i));
                }
            }
        }
    }

    @Test
    public void expansionReplacesM3uEntriesAndKeepsOthers() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/a.m3u", ex -> {
            // The list starts with a byte order mark and the #EXTM3U header, then has a blank
            // line, an #EXTINF line titling the next entry "Radio", an absolute url, a comment
            // line and a relative entry.
            byte[] body = ("\uFEFF#EXTM3U\n\n#EXTINF:-1,Radio\nhttp://h.example/live\n# note\n"
                    + "sub/song.mp3\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/lists/";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // The local list more.m3u is looked up under this assets folder, and the folder is carried
        // into the built playlist.
        expander.folder = "Audio535551";
        // Type matching ignores case, so "playlist" and "PLAYLIST" both expand, and the empty type
        // on an http url gives a REMOTE item.
        Playlist p = expander.addTracks(
                new String[] {"call_1.wav", "more.m3u", base + "a.m3u", "http://h.example/k.mp3"},
                new String[] {"One", "More", "Web", "Kept"},
                new String[] {"d1", "from asset list", "from web list", "d4"},
                new String[] {"asset", "playlist", "PLAYLIST", ""}).build();

        // The local list adds call_3 and call_4; the web list adds two entries with its own row's
        // description: the first titled from #EXTINF, the second resolved against base and titled
        // with its path.
        String[][] want = {
                {"call_1.wav", "One", "d1", "ASSET"},
                {"call_3.wav", "Call 1 C", "from asset list", "ASSET"},
                {"call_4.wav", "Call 1 D", "from asset list", "ASSET"},
                {"http://h.example/live", "Radio", "from web list", "STREAM"},
                {base + "sub/song.mp3", "sub/song.mp3", "from web list", "REMOTE"},
                {"http://h.example/k.mp3", "Kept", "d4", "REMOTE"}};
        // Four input rows become six items.
        assertEquals(want.length, p.size());
        for (int i = 0; i < want.length; i++) {
            AudioItem item = p.getItem(i);
            assertEquals(want[i][0], item.url);
            assertEquals(want[i][1], item.title);
            assertEquals(want[i][2], item.description);
            assertEquals(want[i][3], item.source.name());
        }
        assertEquals("Audio535551", p.folder);

        // A list that cannot be read, whether remote or local, makes build return null.
        String[] missing = {base + "none.m3u", "none.m3u"};
        for (String file : missing) {
            assertNull(file, new Playlist.PlaylistExpander("id", "n").addTracks(new String[] {file},
                    null, null, new String[] {"playlist"}).build());
        }
        // Cancelling an expander before build also yields null.
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "n")
                .addTracks(new String[] {"a"}, null, null, null);
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void loaderRoundTripsAndFailsOnMissingOrUnreadableFile() throws Exception {
        Playlist p = tracks(2);
        p.getItem(1).source = AudioItem.Source.STREAM;
        p.getItem(1).artist = "Art";
        p.folder = "F";
        p.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        long before = System.currentTimeMillis();
        // Saving stamps the loader with a time no earlier than before.
        saver.save(app, "p.json");
        assertTrue(saver.timestamp >= before);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "p.json");
        // A fresh loader reads the file back into a playlist equal to the original, including
        // folder, per-item source and artist, and both modes.
        Playlist back = loader.getPlaylist(app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(back.isEqualTo(p));
        assertEquals("F", back.folder);
        assertEquals(AudioItem.Source.STREAM, back.getItem(1).source);
        assertEquals("Art", back.getItem(1).artist);
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, back.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);

        // A missing file throws FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(app, "absent.json");
            fail("absent");
        } catch (FileNotFoundException expected) {
        }
        String ok = "\"saved\":1,\"source\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\"";
        // The three bad texts are not JSON, a valid object without tracks, and an unknown
        // repeatMode value.
        String[] bad = {"not json", "{" + ok + ",\"repeatMode\":\"OFF\"}",
                "{" + ok + ",\"repeatMode\":\"SOMETIMES\",\"tracks\":[]}"};
        for (String text : bad) {
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader failing = new Playlist.PlaylistLoader();
            try {
                failing.load(app, "bad.json");
                fail(text);
            } catch (FileNotFoundException e) {
                fail(text + ": " + e);
            } catch (IOException expected) {
                assertTrue(failing.isFailed());
            }
        }
    }
}
