/*
 * Downloads one URI at a time to a path taken from intent extras, and reports start, progress,
 * completion, error and cancellation as local broadcasts that carry the caller's extras. Cancel
 * intents are handled in onStartCommand on the main thread before they are queued. A cancel either
 * stops the running download, by setting the cancelled flags on the service and its progress
 * reporter, or records the URI in cancelledUris so that onHandleIntent skips it later.
 * onHandleIntent runs on the worker thread, records sourceUri and timestamp for those checks, and
 * calls downloadFile, which holds a Wi-Fi lock while FileFetcher streams the data. A cancel
 * applies only to downloads whose timestamp is no later than its own, and a zero on either side
 * matches anything.
 */
package com.mivorio.dev341420.app412749;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the download in progress; they are written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Checked after downloadFile returns, so a cancelled download is reported as CANCELLED rather
     * than DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Cancel timestamps of queued downloads, by URI.
     */
    private final Map<String, Long> cancelledUris = new ConcurrentHashMap<>();
    /**
     * Listener of the current transfer, kept in a field so a cancel or onDestroy can set its flag;
     * onProgress then returns true to FileFetcher.
     */
    volatile DownloadProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;

        // also stop the transfer in progress
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
                long actionTimestamp = intent.getLongExtra("com.mivorio.dev341420.app412749.extra.TIMESTAMP", 0);
                // Example: a cancel stamped 100 matches a running download stamped 90 but not one
                // stamped 120, so an older cancel does not stop a newer request for the same URI.
                boolean timestampOk = (actionTimestamp == 0 || this.timestamp == 0 || actionTimestamp >= this.timestamp);

                // A null URI cancels whatever is running, and an empty one is neither matched nor
                // recorded.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestampOk)) {
                    cancelled = true;

                    // also stop the transfer in progress
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }

                    broadcastCancelled(sourceUri, intent);
                } else if (fromUri.length() > 0) {
                    // A queued download is skipped when its turn comes
                    cancelledUris.put(fromUri, actionTimestamp);
                }
            }
        }

        // Cancel intents are queued too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancels were handled in onStartCommand
        if ("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.sourceUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev341420.app412749.extra.TIMESTAMP", 0);
        // The flag is shared across the whole service, so it is reset for each download; otherwise
        // an earlier cancel would carry over to this one.
        this.cancelled = false;
        // Removing the entry consumes it, so a recorded cancel skips one queued run of that URI,
        // using the same timestamp rule as onStartCommand.
        Long cancelTimestamp = this.sourceUri != null ? cancelledUris.remove(this.sourceUri) : null;
        if (cancelTimestamp != null && (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp)) {
            broadcastCancelled(this.sourceUri, intent);
            return;
        }
        String toPath = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev341420.app412749.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller turns it off.
        boolean overWrite = intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.OVERWRITE", true);
        File file = null;

        if (this.sourceUri == null || toPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        } else {
            file = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overWrite, intent);
        }

        // If the file is null and there was no cancel, downloadFile has already broadcast the
        // error.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUri, intent);
        } else if (file != null) {
            broadcastDownloaded(this.sourceUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the destination file, an existing file left untouched when overwriting is off, or
     * null after broadcasting an IOException. An IllegalArgumentException for an unguessable
     * filename propagates to the caller.
     */
    private File downloadFile(String src, String dst, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overWrite, Intent originalIntent) {
        if (src == null || dst == null) {
            return null;
        }

        File dstFile = new File(dst);

        if (dstFile.isDirectory()) {
            String filename = URLUtil.guessFileName(src, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            dstFile = new File(dstFile, filename);
        }

        // The existing file is then reported as DOWNLOADED without any DOWNLOADING or PROGRESS
        // broadcast.
        if (!overWrite && dstFile.exists()) {
            return dstFile;
        }

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            // turn off any wifi dropping that may be happening
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                // If acquiring fails, the download still goes ahead without the lock.
                try { wifiLock.acquire(); } catch (UnsupportedOperationException e) { e.printStackTrace(); }
            }

            String toPath = dstFile.getAbsolutePath();

            // let the caller know the download has started
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
            broadcast.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", src);
            broadcast.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(broadcast);

            // do the actual downloading
            progressReporter = new DownloadProgressReporter(src, new Intent(originalIntent));
            FileFetcher.fetch(src, dstFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            return dstFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(src, e.getMessage(), originalIntent);
        } finally {
            // isHeld guards the release because acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastError(String src, String error, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", src);
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String src, String dst, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", src);
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", dst);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String src, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcast.putExtras(originalIntent);
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", src);
        broadcastManager.sendBroadcast(broadcast);
    }

    final class DownloadProgressReporter implements FileFetcher.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total with a floor of 2 MiB: a 104857600-byte file gives
            // 5242880, while a 10 MB file gives 524288 and so uses 2097152. Before setTotalBytes
            // is called the total is 0, which also yields 2 MiB.
            return Math.max((int)(0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more progress broadcasts are sent, and the true return value
            // reports the cancel to FileFetcher.
            if (!this.cancelled) {
                broadcastProgress(this.fromUri, bytes, this.totalBytes, this.originalIntent);
            }

            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            this.totalBytes = bytes;
        }

    }

    /**
     * The total is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String src, long progress, long total, Intent originalIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) broadcast.putExtras(originalIntent.getExtras());
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", src);
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.PROGRESS_BYTES", progress);
        broadcast.putExtra("com.mivorio.dev341420.app412749.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(broadcast);
    }

}
