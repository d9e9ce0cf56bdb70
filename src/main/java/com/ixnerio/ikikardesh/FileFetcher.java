/*
 * Downloads a URL into a file on the calling thread. It sends an optional Accept header, rejects
 * any status other than 200 and any listed MIME type, and tells the callback the expected length.
 * It then copies the body in buffers of the callback's chosen size and reports the running total
 * after each write. The callback can stop the copy early by returning true, which leaves the
 * partly written file in place. The connection is disconnected in every case, whether the copy
 * finishes, stops or throws.
 */
package com.ixnerio.ikikardesh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Blocking HTTP GET of a file, reporting progress after each chunk.
 */
public class FileFetcher {

    public interface ProgressCallback {
        /**
         * @return true when the download is to stop
         */
        boolean reportProgress(long bytes);

        void setTotalBytes(long totalBytes);

        int bufferSize();
    }

    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is ignored, so "Audio/MPEG; charset=x" is
                // compared as "Audio/MPEG" against each listed type.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            // getContentLengthLong() gives -1 when the server sends no length, so the callback
            // must accept an unknown total.
            callback.setTotalBytes(connection.getContentLengthLong());

            // bufferSize() must be above zero: a zero-length buffer makes read() return 0 every
            // time and the loop never ends.
            byte[] buffer = new byte[callback.bufferSize()];
            long total = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // Example: reads of 8192, 8192 and 1000 bytes report 8192, 16384 and 17384.
                    // Returning true still closes both streams through try-with-resources and
                    // disconnects in the finally.
                    if (callback.reportProgress(total)) {
                        return;
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
