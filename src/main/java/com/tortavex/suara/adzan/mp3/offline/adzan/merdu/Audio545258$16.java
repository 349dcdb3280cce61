package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

final class Audio545258$16 implements MetadataLoadTask.DownloadListener {

    final Audio545258 owner;
    private final AudioItem track;

    Audio545258$16(Audio545258 audio, AudioItem audioitem) {
        super();
        this.owner = audio;
        this.track = audioitem;
    }

    @Override
    public final void onMetadataLoaded(ShoutcastMetadata metadata) {
        Audio545258.access$3300(this.owner, this.track, metadata);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // the message is only kept for error codes -3 and -1
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.metadataError = errorMessage;
    }
}
