package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album, year and genre of a track with MediaMetadataRetriever. The parameter is a
 * URL or a file path. Tags that cannot be read are reported as a null TrackInfo.
 */
class FileInfoTask extends LoadTask {
    private final TrackInfoCallback callback;

    FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Points the retriever at the task's parameter: a URL (with "://") or a file path.
     */
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws Exception {
        String path = (String) source;
        if (path.contains("://")) {
            retriever.setDataSource(path, new HashMap<String, String>());
        } else {
            retriever.setDataSource(path);
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, params[0]);
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
