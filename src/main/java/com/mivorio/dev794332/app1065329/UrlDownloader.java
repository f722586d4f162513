/*
 * Rejects non-HTTP URLs, non-2xx statuses and unwanted content types before reading any of the
 * body. It then streams the body to the file in 64 KiB reads and reports progress about every
 * chunkSize bytes. The connection is always disconnected. copy closes both streams and deletes the
 * file unless the copy ran to completion without being stopped.
 */
package com.mivorio.dev794332.app1065329;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads an HTTP(S) URL into a file on the calling thread and reports its progress to a
 * listener. Every failure is an IOException; a download that fails or is stopped leaves no file.
 */
public final class UrlDownloader {

    public interface DownloadListener {
        /** The number of bytes between two onProgress calls. */
        int getChunkSize();

        void setTotalBytes(long bytes);

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);
    }

    private UrlDownloader() {
    }

    public static void download(String uri, File out, String acceptHeader, Collection<String> unwantedMimeTypes,
                                DownloadListener listener) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        // file: or ftp: URLs open other connection types and are refused here.
        if (!(urlConnection instanceof HttpURLConnection))
            throw new IOException("Not an HTTP(S) URI: " + uri);
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request, so the Accept header has to be set before it.
            int status = connection.getResponseCode();
            // Any status outside 200–299, e.g. 304 or 404, becomes an IOException carrying the
            // server's message.
            if (status < 200 || status >= 300)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + uri);
            // The media type without its parameters, e.g. "text/html; charset=utf-8" gives "text/html".
            String contentType = connection.getContentType();
            if (contentType != null && unwantedMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unwantedMimeTypes.contains(mimeType))
                    throw new IOException("Unwanted content type " + mimeType + ": " + uri);
            }
            // -1 when the server gives no length; the listener then keeps its default chunk size.
            long totalBytes = connection.getContentLength();
            // getContentLength returns an int, so a body over 2 GiB also reports -1 and
            // setTotalBytes is skipped.
            if (totalBytes >= 0)
                listener.setTotalBytes(totalBytes);
            // The chunk size is read after setTotalBytes, so a listener can derive it from the
            // total.
            copy(connection.getInputStream(), out, listener.getChunkSize(), listener);
        } finally {
            connection.disconnect();
        }
    }

    // Calls onProgress after every chunk and after the last, shorter one.
    private static void copy(InputStream in, File out, int chunkSize, DownloadListener listener) throws IOException {
        boolean complete = false;
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[64 * 1024];
            long bytesSoFar = 0;
            long reported = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                bytesSoFar += read;
                // Reports follow read boundaries, not exact chunks. With chunkSize 100000 and full
                // 65536-byte reads, the first report comes at 131072 and the next at 262144. A
                // chunkSize of 0 or less reports after every read.
                if (bytesSoFar - reported >= chunkSize) {
                    reported = bytesSoFar;
                    // Returning here leaves complete false, so the finally block deletes the
                    // partial file.
                    if (listener.onProgress(bytesSoFar))
                        return;
                }
            }
            // Makes a final report only when bytes arrived after the last one. The download is
            // complete unless that report asks to stop. An empty body has bytesSoFar == reported
            // == 0, so it is complete with no report.
            complete = bytesSoFar == reported || !listener.onProgress(bytesSoFar);
        } finally {
            in.close();
            os.close();
            // Also runs when a read or write throws, because complete is only set after the loop.
            if (!complete)
                out.delete();
        }
    }
}
