/*
 * Runs queued file downloads on the IntentService worker thread and reports each stage as
 * broadcasts that carry the source URL. onHandleIntent reads the request extras and calls
 * download, which resolves the destination file, holds a Wi-Fi lock, broadcasts ACTION_BEGIN and
 * passes the connection to HttpDownloader with a DownloadProgressListener that broadcasts
 * ACTION_PROGRESS. Afterwards onHandleIntent sends ACTION_CANCELLED or ACTION_COMPLETE, while I/O
 * failures and missing extras send ACTION_ERROR. A cancel request is handled at once in
 * onStartCommand on the main thread, which sets the cancelled flags that the worker and the
 * progress listener read.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("ConstantConditions")
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "cloud.lornevia.quranghassanshorbajy.FileDownloader.action.CANCEL";
    public static final String ACTION_BEGIN = "cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_ERROR = "cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR";
    public static final String ACTION_COMPLETE = "cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED";
    public static final String EXTRA_FROM_URI = "cloud.lornevia.quranghassanshorbajy.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "cloud.lornevia.quranghassanshorbajy.extra.TO_PATH";
    public static final String EXTRA_ERROR = "cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS = "cloud.lornevia.quranghassanshorbajy.extra.PROGRESS_BYTES";
    public static final String EXTRA_SIZE = "cloud.lornevia.quranghassanshorbajy.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "cloud.lornevia.quranghassanshorbajy.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.lornevia.quranghassanshorbajy.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUTOPLAY = "cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "cloud.lornevia.quranghassanshorbajy.extra.OVERWRITE";
    /**
     * Source URL of the request being handled. It is written by the worker thread and read on the
     * main thread by onStartCommand to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy on the main thread, and read by onHandleIntent on
     * the worker thread after download returns.
     */
    private volatile boolean cancelled;
    /**
     * Listener for the current download, replaced on each download call. The cancel paths set its
     * own flag so HttpDownloader sees the stop through onProgress.
     */
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    // Download the specified URL to the specified path
    // Will not download if the file exists and overwrite is false
    private File download(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        // Returns the file that was written, or the existing file when overwrite is false and the
        // file exists. Returns null when url or toPath is null or when an IOException occurs.
        if (url == null || toPath == null) return null;

        File toFile = new File(toPath);

        // If the destination is a directory, guess the filename and append to path
        if (toFile.isDirectory()) {
            String filename;
            filename = URLUtil.guessFileName(url, null, null);
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, filename);
        }

        // Don't re-download if the file exists
        if (!overwrite && toFile.exists()) return toFile;

        // The lock is taken only after the exists check, so a skipped download never holds it.
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (lock != null) {
                // With reference counting off, one release frees the lock however many times it
                // was acquired.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            // ACTION_BEGIN carries the resolved absolute path, which differs from toPath when
            // toPath named a directory.
            final String validToPath = toFile.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(ACTION_BEGIN);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, url);
            intent.putExtra(EXTRA_TO_PATH, validToPath);
            sendBroadcast(intent);

            // A fresh listener per download starts totalBytes at zero and tags progress broadcasts
            // with this url.
            progressListener = new DownloadProgressListener(url);
            if (url == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.connect(url, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // FileNotFoundException is an IOException, so a rejected content type is caught
                // below and reported through ACTION_ERROR with this message.
                if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptable(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.saveTo(connection, toFile, progressListener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // onHandleIntent sends nothing more for this null result unless the cancelled flag is
            // set, in which case it also broadcasts ACTION_CANCELLED.
            sendError(url, e.getMessage());
            return null;
        } finally {
            // Releases only while the lock is held, which covers a failed acquire.
            if (lock != null && lock.isHeld()) lock.release();
        }
        return toFile;
    }

    private void sendCancelled(String url) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendError(String url, String message) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_ERROR, message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Marks both flags so a download still running on the worker thread sees the cancel at its
        // next onProgress call, and onHandleIntent reports it as cancelled.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a cancel already; IntentService queues it here all the same.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // Kept in a field rather than a local so onStartCommand can compare a cancel request with
        // the active download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra re-downloads an existing
        // file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation takes precedence: a cancelled download reports only ACTION_CANCELLED,
            // even when download returned a file.
            if (cancelled)
                sendCancelled(fromUri);
            else if (file != null) {
                // The autoplay flag passes unchanged from the request to the completion broadcast,
                // defaulting to false.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String validToPath = file.getAbsolutePath();
                Intent completedIntent = new Intent();
                completedIntent.setAction(ACTION_COMPLETE);
                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                completedIntent.putExtra(EXTRA_TO_PATH, validToPath);
                completedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(completedIntent);
            }
        } else {
            // fromUri may itself be null in this error broadcast.
            sendError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals(ACTION_CANCEL)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // A cancel without a URI stops whatever is running. A cancel with a URI must be
                // non-empty and equal the active fromUri, so cancels for empty or merely queued
                // URLs are ignored.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri))) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // The broadcast names the active fromUri rather than the URI in the cancel
                    // intent, and stopSelf asks the system to stop the service.
                    sendCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // Every intent, including cancels that did not match, goes on to IntentService, which
        // queues it for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns HttpDownloader callbacks into broadcasts for one URL. Its cancelled flag is written
     * from the main thread by onStartCommand and onDestroy.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {

        boolean cancelled;
        private String fromUri;
        private long totalBytes;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }
        @Override
        public final boolean onProgress(long progress) {
            // Progress broadcasts stop once cancelled is set, and the return value hands that flag
            // back to HttpDownloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS, progress);
                // EXTRA_SIZE carries the content length HttpDownloader reports through
                // onBytesWritten, 0 when the server gives none.
                intent.putExtra(EXTRA_SIZE, totalBytes);
                FileDownloader.this.sendBroadcast(intent);
            }
            return cancelled;
        }
        /**
         * HttpDownloader calls this once with the content length, when it is known.
         */
        @Override
        public final void onBytesWritten(long bytes) { totalBytes += bytes; }

    }
}
