/*
 * Looks up now-playing data for a stream. On a background thread it opens the same host and port
 * at /7.html, with a browser User-Agent and ten-second timeouts, takes the page's body text and
 * parses it with AudioData.parse. A failure is stored as a negative code in errorCode. On the main
 * thread onPostExecute reports that error first, then always calls onResult, with
 * AudioData.empty() after a failure.
 */
package com.ixnerio.ikikardesh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gets a stream server's status page, http://host:port/7.html, and parses its status line.
 */
public class RemoteInfoTask extends LoadTask<String, AudioData> {

    public interface ResultListener {
        void onResult(AudioData data);

        /**
         * @param url  the queried stream address
         * @param code -1 when the page is no status line, -3 when the line is malformed (the
         *             address has no metadata); other negative codes are transient
         */
        void onError(String url, int code);
    }

    static final int NOT_A_STATUS_LINE = -1;
    static final int UNREACHABLE = -2;
    static final int MALFORMED = -3;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    /**
     * Both are set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards;
     * errorCode stays 0 after a successful lookup.
     */
    private String url;
    private int errorCode;

    public RemoteInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected AudioData doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            // Only the protocol, host and port are kept. A port of -1 (none in the address) makes
            // the URL use the protocol's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers serve the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 counts as unreachable, the same as a network error.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = UNREACHABLE;
                    return null;
                }
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        page.write(buffer, 0, count);
                    }
                }
                Matcher body = BODY.matcher(page.toString("UTF-8"));
                // The non-greedy group takes the text up to the first </body>. A body with no
                // comma can't be a status line: a body "a,b" passes this test, while "Not found"
                // gets NOT_A_STATUS_LINE.
                if (!body.find() || body.group(1).indexOf(',') < 0) {
                    errorCode = NOT_A_STATUS_LINE;
                    return null;
                }
                try {
                    return AudioData.parse(body.group(1));
                } catch (IllegalArgumentException e) {
                    errorCode = MALFORMED;
                    return null;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = UNREACHABLE;
            return null;
        }
    }

    /**
     * A failed lookup reports its error, then an empty result, so the sheet always opens.
     */
    @Override
    protected void onPostExecute(AudioData data) {
        if (data == null) {
            listener.onError(url, errorCode);
            data = AudioData.empty();
        }
        listener.onResult(data);
    }
}
