package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's station statistics from http://host:port/7.html, the stream host's
 * SHOUTcast v1 statistics page. The parameter is the stream URL. A page that cannot be used is
 * reported through onStatus with the stream URL: -1 when there is no page (bad URL, HTTP error),
 * -3 when the page holds no statistics line, -2 when the host could not be reached (worth trying
 * again later). The listener then gets ShoutcastMetadata.empty().
 */
final class MetadataLoadTask extends LoadTask {
    /**
     * Receives the outcome on the main thread; onStatus comes first, for a failure only.
     */
    interface DownloadListener {
        void onItemResolved(ShoutcastMetadata result);

        void onStatus(String url, int status);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    /** A server that answers with audio instead of the page is not read past this. */
    private static final int MAX_PAGE_CHARS = 8192;

    private final DownloadListener listener;
    private String url;
    private int status;

    MetadataLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(),
                    "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast v1 serves the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = -1;
                return null;
            }
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(readPage(connection.getInputStream()));
            if (metadata == null) {
                status = -3;
            }
            return metadata;
        } catch (MalformedURLException e) {
            status = -1;
        } catch (IOException e) {
            status = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private static String readPage(InputStream in) throws IOException {
        try {
            Reader reader = new InputStreamReader(in, "UTF-8");
            char[] page = new char[MAX_PAGE_CHARS];
            int length = 0;
            int count;
            while (length < page.length
                    && (count = reader.read(page, length, page.length - length)) != -1) {
                length += count;
            }
            return new String(page, 0, length);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (status != 0) {
            listener.onStatus(url, status);
        }
        listener.onItemResolved(result != null ? (ShoutcastMetadata) result : ShoutcastMetadata.empty());
    }
}
