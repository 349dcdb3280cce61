package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. The parameter is an Object, so one field can run a task with a
 * String (stream URL, file URL or path) or with an AssetFileDescriptor.
 */
abstract class LoadTask extends AsyncTask<Object, Void, Object> {
}
