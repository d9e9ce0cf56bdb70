/*
 * An IntentService that downloads one URI per queued request, to a file or a directory, through
 * FileFetcher, and reports each stage as a local broadcast carrying the request's extras.
 * onHandleIntent runs on the worker thread: it reads the request, calls downloadFile, then sends
 * DOWNLOADED or CANCELLED. downloadFile holds a Wi-Fi lock, sends DOWNLOADING and hands a
 * ProgressListener to FileFetcher for PROGRESS broadcasts. Cancel requests are acted on in
 * onStartCommand on the main thread. It sets the service's flag and the current listener's flag,
 * and reportProgress returns the listener's flag to FileFetcher.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.ixnerio.ikikardesh.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions; each one carries the calling intent's extras, when there is one, plus
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixnerio.ikikardesh.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.ixnerio.ikikardesh.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ixnerio.ikikardesh.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixnerio.ikikardesh.FileDownloader.broadcast.PROGRESS";
    /**
     * Request extras read by onHandleIntent. EXTRA_TO_PATH is also set on DOWNLOADING and
     * DOWNLOADED, to the resolved absolute path. EXTRA_TIMESTAMP orders cancel requests against
     * the current download.
     */
    public static final String EXTRA_FROM_URI = "com.ixnerio.ikikardesh.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ixnerio.ikikardesh.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.ixnerio.ikikardesh.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixnerio.ikikardesh.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixnerio.ikikardesh.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixnerio.ikikardesh.extra.OVERWRITE";
    /**
     * Reply extras: the error text on ERROR, and the bytes so far and the total on PROGRESS.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.ixnerio.ikikardesh.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixnerio.ikikardesh.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixnerio.ikikardesh.extra.TOTAL_BYTES";

    /**
     * Set in onCreate; every broadcast goes through it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The request being handled, which cancel requests are matched against; these stay set after
     * the download ends.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    /**
     * Replaced at each download start, so onStartCommand can reach the running transfer's cancel
     * flag.
     */
    volatile ProgressListener listener;


    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on success, or when it already exists and overwrite is false. Returns null
     * on null arguments, or on an IOException after sending ERROR. Throws IllegalArgumentException
     * when a directory target yields no name.
     */
    private File downloadFile(String uri, String targetPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent callingIntent) {
        if (uri == null || targetPath == null) {
            return null;
        }

        // Filename could either be provided directly or simply as target directory
        File file = new File(targetPath);
        if (file.isDirectory()) {
            // With no Content-Disposition or MIME type given, the name is derived from the URL
            // alone.
            String guessedFileName = URLUtil.guessFileName(uri, null, null);
            if (guessedFileName != null) {
                file = new File(file, guessedFileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file counts as done: no DOWNLOADING is sent, but onHandleIntent still
        // reports DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        // Keep Wi-Fi awake for the duration of the download
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is released once in this method, so no reference counting is needed
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the error is logged and the download goes on
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            // Announce that the download is starting
            final Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (callingIntent != null) {
                i.putExtras(callingIntent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, uri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);

            // Each download gets a new listener that starts with the service's cancelled flag; the
            // copied intent gives its PROGRESS broadcasts the request's extras.
            listener = new ProgressListener(uri, new Intent(callingIntent));
            // Runs on the worker thread; the listener gets the total size and the progress
            // reports, and answers with its cancel flag.
            FileFetcher.download(uri, file, acceptHeader, unacceptableTypes, listener);

            // Also reached if FileFetcher returns normally after a cancel; onHandleIntent checks
            // the flag before treating the file as downloaded.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), callingIntent);
        } finally {
            // Runs on every exit, exceptions included, so the radio is not kept awake after the
            // download.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String uri, Intent callingIntent) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_CANCELLED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callingIntent != null) {
            responseIntent.putExtras(callingIntent.getExtras());
        }
        responseIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * message can be null, for example from an IOException without text.
     */
    private void broadcastError(String uri, String message, Intent callingIntent) {
        final Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callingIntent != null) {
            responseIntent.putExtras(callingIntent.getExtras());
        }
        responseIntent.putExtra(EXTRA_FROM_URI, uri);
        responseIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(responseIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any request is handled, because every broadcast depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service, including through stopSelf after a cancel, flags the running
        // transfer so its next reportProgress returns true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand only; it passes through the queue so that
        // the service still stops after its last request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields rather than locals so onStartCommand can compare a cancel request against
        // them.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra downloads again over an
        // existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (currentUri == null || targetPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(currentUri, targetPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // A cancel wins over the result: even a file returned by downloadFile is reported as
        // CANCELLED.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // null here means downloadFile failed and already sent ERROR, so nothing more is sent.
        if (file != null) {
            final Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, currentUri);
            i.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(i);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A missing timestamp on either side passes. Otherwise a cancel stamped 100
                    // stops a download stamped 100 or earlier, but not one stamped 150.
                    boolean timestampOk = (cancelTimestamp == 0 || currentTimestamp == 0 || cancelTimestamp >= currentTimestamp);

                    // Cancel when no URI is given, or when the given URI is the one being
                    // downloaded and the request is not older than that download
                    if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(currentUri) && timestampOk) {
                        // Since && binds before ||, an empty URI matches nothing. A null URI
                        // cancels whatever is current, even when no download is running.
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // currentUri can be a finished download or null. If a download is running,
                        // onHandleIntent sends a second CANCELLED when it sees the flag.
                        broadcastCancelled(currentUri, intent);
                        // Without an id, stopSelf stops the service as a whole, not just the
                        // current request.
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Per-download callback given to FileFetcher. It stores the total size it is given, turns
     * progress into PROGRESS broadcasts and returns its own cancel flag.
     */
    private final class ProgressListener implements FileFetcher.ProgressCallback {

        private String fromUri;
        private Intent requestIntent;
        /**
         * Stays 0 until setTotalBytes is called, so earlier PROGRESS broadcasts report a total of
         * 0.
         */
        private long totalBytes;
        // A cancel that came before this listener was made holds for it too.
        volatile boolean cancelled = FileDownloader.this.cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            if (!cancelled) {
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.requestIntent != null) {
                    intent.putExtras(requestIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, it sends nothing and returns true.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // Five percent of the total, but at least 2 MiB and at most 8 MiB. 100,000,000 bytes
            // gives 5,000,000, 10,000,000 gives 2,097,152 and a gigabyte 8,388,608. An unknown or
            // negative total also gets 2 MiB.
            return Math.min(Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024), 8 * 1024 * 1024);
        }
    }
}
