package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies an HTTP resource into a file.
 */
public class DownloadUtil {

    public interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** How many bytes to copy between two onProgress calls. */
        int getBufferSize();

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesCopied);
    }

    /**
     * GETs fromUri with the given Accept header and writes the body to toFile. The body goes to a
     * ".part" file first, renamed when complete, so a failed or cancelled download leaves no file.
     * An answer other than 200, or one whose MIME type is listed as unacceptable, throws.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            File dir = toFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long copied = 0;
                long nextReport = listener.getBufferSize();
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied >= nextReport) {
                        cancelled = listener.onProgress(copied);
                        nextReport = copied + listener.getBufferSize();
                    }
                }
                // The last report also lets a cancel made during a short download take effect.
                if (!cancelled) {
                    cancelled = listener.onProgress(copied);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled && !partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
