package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled asset. The parameter is the AssetFileDescriptor the screen opened;
 * it is closed once the retriever has it.
 */
final class ArtworkLoadTask extends FileInfoTask {
    ArtworkLoadTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        AssetFileDescriptor afd = (AssetFileDescriptor) source;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
