package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTcast v1 station's statistics, as its /7.html page gives them. empty() is the one
 * instance that stands for "no statistics"; callers compare it by reference.
 */
final class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    /** The body's text, found without lower-casing the page (that can change its length). */
    private static final Pattern BODY =
            Pattern.compile("<body[^>]*>(.*?)</body", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /** 1 while the source is connected, 0 otherwise. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String nowPlaying = "";

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * The song now playing, never null.
     */
    String getNowPlaying() {
        return nowPlaying;
    }

    /**
     * Reads the line in the page's body, e.g. "3,1,9,100,2,128,Artist - Song": current listeners,
     * online, peak, max, unique listeners, bitrate, then the song (which may hold commas).
     *
     * @return the statistics, or null when the page holds no such line
     */
    static ShoutcastMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        String[] values = body.group(1).split(",", 7);
        if (values.length < 7) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.nowPlaying = values[6].trim();
        return metadata;
    }
}
