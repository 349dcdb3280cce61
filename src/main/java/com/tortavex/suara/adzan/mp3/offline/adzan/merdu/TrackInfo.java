package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * The tags read from a track. A tag the file does not have is null.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
    String genre;
}
