package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor (-1 = none), a shuffle mode and a repeat mode. Shuffling
 * changes only the play order; list positions, which the screens and the service share, stay put.
 */
public class Playlist {

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: built from a screen's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked; COMPLETED: the track ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String description;
    public String publisher;
    public String author;
    public String artwork;
    public String genre;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Asset tracks are opened as folder + '/' + url; null or empty means the url alone. */
    public String folder;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Shuffled play order (list positions), made by shuffle(). */
    private int[] order;

    /**
     * Called before a service playlist is compared with a new one. Playlists share no state, so
     * there is nothing to prepare.
     */
    public static void prepare() {
    }

    /** True when a track of the screen's arrays has the type "playlist" and must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.sourceOf(types[i], files[i]) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrlAt(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the cursor. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first track that matches item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first track with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Returns true when the cursor names a track to play,
     * false when playback should stop (the cursor is left alone). COMPLETED with ONE_TRACK stays on
     * the track; at the end MANUAL wraps, COMPLETED wraps only with ALL_TRACKS.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Moves one track back in play order, wrapping to the last; false only when empty. */
    public boolean previous() {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex);
        currentIndex = trackAt(position > 0 ? position - 1 : count - 1);
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        int count = items.size();
        order = new int[count];
        for (int i = 0; i < count; i++) {
            int j = RANDOM.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int i = 0; i < count; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    private int[] playOrder() {
        if (shuffleMode != PlaylistShuffleMode.SHUFFLE) {
            return null;
        }
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        return (playOrder != null) ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();
        if (playOrder != null) {
            for (int i = 0; i < playOrder.length; i++) {
                if (playOrder[i] == index) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Same object or same non-null id: the same logical playlist. Null-safe. */
    public boolean isSameAs(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** Same number of tracks, each matching the track at the same position. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same object, or a playlist with the same id, the same tracks and the same current track. */
    public boolean isEqualTo(Object other) {
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other)
                && hasSameTracks((Playlist) other)
                && currentIndex == ((Playlist) other).currentIndex);
    }

    private static String at(String[] values, int index) {
        return (values != null && index < values.length) ? values[index] : "";
    }

    private static AudioItem track(String[] files, String[] titles, String[] descriptions,
                                   String[] types, int index) {
        return new AudioItem(files[index], at(titles, index), at(descriptions, index),
                at(types, index));
    }

    static String assetPath(String folder, String path) {
        return TextUtils.isEmpty(folder) ? path : folder + '/' + path;
    }

    /**
     * Builds a playlist from key, source, modes, id and a screen's four string arrays. The folder
     * is the part of the key before '/'; without tracks the result is the template for EXPAND.
     */
    public static class PlaylistBuilder {
        public String key;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** Defaults to the context's class name. */
        public String id;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
            id = context.getClass().getName();
        }

        public PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes,
                                          int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            int slash = (key != null) ? key.indexOf('/') : -1;
            playlist.folder = (slash > 0) ? key.substring(0, slash) : null;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Builds the expanded playlist: each "playlist" entry is replaced by the tracks its M3U file
     * lists (an asset relative to the folder, or an http(s) url), other entries are kept. Runs on
     * a worker thread; cancel() may be called from another one.
     */
    public static class PlaylistExpander {
        public String description;
        public String publisher;
        public String author;
        public String artwork;
        public String genre;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        private final String id;
        private final String name;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = trackTypes;
            return this;
        }

        /** Returns null when cancelled or when a playlist file cannot be read. */
        public Playlist build() {
            state = PlaylistLoader.LoadState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.publisher = publisher;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.folder = folder;
            playlist.source = source;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = track(files, titles, descriptions, types, i);
                    if (item.source == AudioItem.Source.PLAYLIST) {
                        addListedTracks(item, playlist.items);
                    } else {
                        playlist.items.add(item);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            return cancelled ? null : playlist;
        }

        /**
         * M3U: blank lines and '#' lines are skipped, except "#EXTINF:seconds,title", which names
         * the next entry (seconds below 0 marks a live stream). Relative entries are resolved
         * against the playlist file; urls become "remote" (or "stream"), paths "asset".
         */
        private void addListedTracks(AudioItem entry, List<AudioItem> out) throws IOException {
            String path = entry.url;
            InputStream in;
            if (AudioItem.isUrl(path)) {
                URLConnection connection = new URL(path).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                Context context = AndromoApplication.getContext();
                if (context == null) {
                    throw new IOException("No application context to open " + path);
                }
                in = context.getAssets().open(assetPath(folder, path));
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.replace("\uFEFF", "").trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma < 0) ? null : line.substring(comma + 1).trim();
                        live = line.startsWith("#EXTINF:-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String url = resolve(path, line);
                        String type = !AudioItem.isUrl(url) ? "asset" : live ? "stream" : "remote";
                        out.add(new AudioItem(url, TextUtils.isEmpty(title) ? line : title,
                                entry.description, type));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private static String resolve(String base, String entry) throws IOException {
            if (AudioItem.isUrl(entry)) {
                return entry;
            }
            if (AudioItem.isUrl(base)) {
                return new URL(new URL(base), entry).toString();
            }
            int slash = base.lastIndexOf('/');
            return (slash < 0) ? entry : base.substring(0, slash + 1) + entry;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in app storage (see saveJson for the format), with the
     * time it was saved in timestamp. The managers set state to CANCELLED from another thread.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, epoch ms; set by load and save. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file is absent, IOException when unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                timestamp = json.getLong("saved");
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /** The playlist given to the constructor or read by load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, replacing the file, and records the save time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * {"saved": epoch ms, "id", "name", "description", "publisher", "author", "artwork",
         * "genre", "folder", "source", "shuffleMode", "repeatMode", "tracks": [{"url", "title",
         * "description", "type", "artist", "album", "year"}]}; absent strings are left out.
         */
        private static JSONObject toJson(Playlist playlist, long saved) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("saved", saved);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("description", playlist.description);
            json.put("publisher", playlist.publisher);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.source.name().toLowerCase(Locale.US));
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.description = text(json, "description");
            playlist.publisher = text(json, "publisher");
            playlist.author = text(json, "author");
            playlist.artwork = text(json, "artwork");
            playlist.genre = text(json, "genre");
            playlist.folder = text(json, "folder");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "url"), text(track, "title"),
                        text(track, "description"), text(track, "type"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                playlist.items.add(item);
            }
            return playlist;
        }

        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
