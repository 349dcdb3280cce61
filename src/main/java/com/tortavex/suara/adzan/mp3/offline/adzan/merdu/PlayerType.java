package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

/**
 * How tracks reach the player: streamed from their source.
 */
public enum PlayerType {
    STREAM
}
