/*
 * Downloads one URI per queued intent to a file or into a directory, reporting each stage as a
 * local broadcast that also carries the caller's extras. onHandleIntent runs on the IntentService
 * worker thread: it reads the extras, calls downloadFile, and then broadcasts either a cancel or a
 * completion. downloadFile holds a WiFi lock and hands a ProgressReporter to
 * DownloadUtil.download, which reports progress and returns the cancel flag. Cancel intents are
 * acted on in onStartCommand on the main thread, which sets the shared volatile flags read by the
 * worker. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Cancel requests use this action; onStartCommand acts on them and onHandleIntent ignores
     * them.
     */
    static final String ACTION_CANCEL = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_ERROR = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.ERROR";
    static final String BROADCAST_CANCELLED = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.FileDownloader.broadcast.CANCELLED";
    /**
     * Extra keys: the caller's extras are copied into every broadcast first, so these keys are
     * then overwritten with the service's own values.
     */
    static final String EXTRA_TIMESTAMP = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TIMESTAMP";
    static final String EXTRA_FROM_URI = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TO_PATH";
    static final String EXTRA_TOTAL_BYTES = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.TOTAL_BYTES";
    static final String EXTRA_PROGRESS_BYTES = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.PROGRESS_BYTES";
    static final String EXTRA_ACCEPT_HEADER = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_ERROR_MESSAGE = "com.tortavex.suara.adzan.mp3.offline.adzan.merdu.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Shared between threads: the worker sets sourceUri and timestamp per request, and
     * onStartCommand reads them to match a cancel. onStartCommand and onDestroy set cancelled, and
     * the worker reads it.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long timestamp;

    /**
     * Replaced for each download so onStartCommand and onDestroy can flag the one that is running.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file, or null for null arguments or an IOException (after an error
     * broadcast). It throws IllegalArgumentException when no file name can be derived for a
     * directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean downloadEvenIfExists, Intent callerIntent) {
        // Make sure the URI and output path are valid
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Determine local file location
        File localFile = new File(toPath);
        // A directory target gets a name from the URI, e.g. toPath /sdcard/adzan and a URI ending
        // in /x.mp3 gives /sdcard/adzan/x.mp3.
        if (localFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            localFile = new File(localFile, filename);
        }

        // If the file already exists, assume it's valid and return its path
        if (!downloadEvenIfExists && localFile.exists()) {
            return localFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            // Keep the WiFi radio awake during the download
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download goes on without it.
                    e.printStackTrace();
                }
            }

            // Announce and start the download
            String toPathCanonical = localFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPathCanonical, callerIntent);
            // The reporter gets a copy of the caller intent and is kept in a field so a cancel can
            // reach the running download; a cancel that came before it is carried over.
            progressReporter = new ProgressReporter(fromUri, new Intent(callerIntent));
            progressReporter.cancelled = cancelled;
            DownloadUtil.download(fromUri, localFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null means onHandleIntent sends no downloaded broadcast afterwards.
            broadcastError(fromUri, e.getMessage(), callerIntent);
            return null;
        } finally {
            // Runs on success, on error and on a runtime exception, so the radio is never left
            // locked.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }

        // return the file
        return localFile;
    }

    /**
     * Each broadcast helper copies the caller's extras first, so listeners can match a broadcast
     * to their request by their own keys.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // A listener can compute the fraction from these two values, e.g. 5,242,880 of 20,971,520
        // bytes is 25%.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent callerIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callerIntent != null) {
            intent.putExtras(callerIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because every broadcast helper uses it, and onCreate runs before the first
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a download still running on the worker thread at its next progress callback.
        cancelled = true;
        if (progressReporter != null) progressReporter.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach this queue too, but onStartCommand has already handled them.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri == null || toPath == null) {
            // Missing parameters produce an error broadcast instead of a download.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // check if cancelled
            if (cancelled) {
                // Checked before the file so a cancelled download is reported as cancelled even if
                // downloadFile returned a file.
                broadcastCancelled(sourceUri, intent);
            } else if (file != null) {
                broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy, so a cancel can reach the
        // running download at once instead of waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel older than the running request is ignored, e.g. cancel timestamp 100
                // against download timestamp 150 gives false. Either timestamp being 0 skips the
                // check.
                boolean validCancel = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
                // A cancel with no URI stops whatever is running; an empty URI matches nothing.
                // Any other URI must equal the current source.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && validCancel)) {
                    cancelled = true;
                    if (progressReporter != null) progressReporter.cancelled = true;

                    broadcastCancelled(sourceUri, intent);
                    // Stops the service; onDestroy sets the flags again.
                    stopSelf();
                }
            }
        }
        // Cancel intents are still handed to IntentService, which queues them; onHandleIntent
        // skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * DownloadUtil sets the total size, asks for the chunk size, and calls onProgress after each
     * chunk with the bytes copied so far.
     */
    private final class ProgressReporter implements DownloadUtil.ProgressListener {
        private String fromUri;
        private long totalBytes;
        volatile boolean cancelled;
        private Intent requestIntent;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }

        @Override
        public final int getBufferSize() {
            // progress interval: 5% of the total size, but at least 2MB
            return Math.max((int) (totalBytes * .05), 2*1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesCopied) {
            // After a cancel, no more progress broadcasts are sent, and the flag is returned to
            // DownloadUtil.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesCopied, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }
}
