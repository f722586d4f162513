/*
 * Runs queued downloads one at a time on the IntentService worker thread and reports each stage as
 * a local broadcast. onHandleIntent reads the URI, the target path, the Accept header, the refused
 * MIME types and the overwrite flag from the intent. downloadFile then holds a WiFi lock around
 * UrlDownloader.download, and a ProgressReporter turns byte counts into PROGRESS broadcasts.
 * Cancel intents are checked on the main thread in onStartCommand against the volatile currentUri
 * and timestamp that the worker sets. A matching cancel raises the cancelled flags on both the
 * service and the active reporter. Each broadcast copies the starting intent's extras and then
 * adds the URI.
 */
package com.mivorio.dev794332.app1065329;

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
     * The worker thread writes these for each download and onStartCommand reads them on the main
     * thread, which is why they are volatile. They keep their values after a download ends.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * The listener for the latest download. It is replaced for each download, and the main thread
     * uses it to pass a cancel through to the running transfer.
     */
    ProgressReporter progress;
    LocalBroadcastManager broadcastManager;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any start command is delivered, so the manager is ready before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() { // IntentService runs this when it's shutting down.
        // Raising both flags lets a transfer that is still running see the shutdown through
        // onProgress.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }

        super.onDestroy();
    }

    // Intercept cancel requests
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev794332.app1065329.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
                long thisTimestamp = intent.getLongExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", 0);
                boolean isValid = true;
                // A cancel counts as stale only when both stamps are non-zero and the cancel's
                // stamp is older. With a download stamped 200, a cancel stamped 150 is ignored,
                // while one stamped 0 or 250 still applies.
                if (thisTimestamp != 0 && timestamp != 0 && thisTimestamp < timestamp)
                    isValid = false;
                // A request without a URI cancels the current download
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri) && isValid)) {
                    // An empty URI cancels nothing. The reporter's flag is raised as well, because
                    // the running transfer reads that flag rather than the service's.
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                }
            }
        }

        // Every intent, cancels included, goes to super, so each one is also queued for the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File result = null;
        // A cancel is queued only to keep the start ids in order; the worker reports it once the
        // stopped download returns, and the next download starts uncancelled.
        if ("com.mivorio.dev794332.app1065329.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // The flag is reset for each download so that an earlier cancel does not carry over. A
        // cancel that arrives after this point still applies.
        cancelled = false;
        currentUri = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev794332.app1065329.extra.TIMESTAMP", 0);
        String path = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app1065329.extra.ACCEPT_HEADER");
        ArrayList<String> badContentTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app1065329.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1065329.extra.OVERWRITE", true);

        if (currentUri == null || path == null) {
            // The error broadcast may carry a null URI here, since a missing URI is one of the two
            // cases that reach this line.
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        } else {
            result = downloadFile(currentUri, path, acceptHeader, badContentTypes, overwrite, intent);
        }

        // A cancel takes precedence: CANCELLED is sent even if the file finished, or if
        // downloadFile already broadcast an error. A null result without a cancel sends nothing
        // more, because the error was already reported.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
        } else if (result != null) {
            broadcastDownloaded(currentUri, result.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String uri, String to, String acceptHeader, Collection<String> unwantedMimeTypes,
                              boolean overwrite, Intent source) {
        if (uri == null || to == null)
            return null;

        File result = null;
        File out = new File(to);
        // If "to" points to a directory, we need a filename
        if (out.isDirectory()) {
            // Since we're only using the filename, null for content header should be ok.
            String filename = URLUtil.guessFileName(uri, null, null);
            // This exception is not caught below, so it leaves onHandleIntent without any
            // broadcast.
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            out = new File(out, filename);
        }

        // If overwrite is not true and there already is a file, return without downloading.
        if (overwrite == false && out.exists())
            return out;

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps the WiFi radio active for the length of the transfer.
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false); // Not reference counted, so a single release frees it.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Attempt the download without a WifiLock.
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", out.getAbsolutePath());
            broadcastManager.sendBroadcast(intent);

            // The reporter gets a copy of the source intent so that its progress broadcasts carry
            // the same extras. It is stored in the field before the transfer starts so that
            // onStartCommand and onDestroy can reach it.
            progress =  new ProgressReporter(uri, new Intent(source));

            UrlDownloader.download(uri, out, acceptHeader, unwantedMimeTypes, progress);

            result = out;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage(), source);
        } finally {
            // The finally block releases the lock on success, on IOException and on any other
            // exception. isHeld is false when acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return result;
    }

    /**
     * Passed to UrlDownloader as the download listener. It holds the total size and the cancel
     * flag for a single download.
     */
    final class ProgressReporter implements UrlDownloader.DownloadListener
    {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // The value is 5% of the total, but never less than 2 MiB. For a total of 104,857,600
            // bytes this gives 5,242,880, while 10,485,760 bytes gives 524,288, so 2,097,152 is
            // used. Before setTotalBytes is called the total is 0, which also yields 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 1024*1024*2);
        }

        @Override
        public final void setTotalBytes(long bytes) { totalBytes = bytes; }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            // Once cancelled, it sends no further progress broadcasts and returns true on every
            // call.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesSoFar, totalBytes, intent);
            }
            return cancelled;
        }
    }

    //region Broadcast methods

    // Broadcast methods
    private void broadcastDownloaded(String fromUri, String toPath, Intent source) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        // The source extras are copied first, so these puts replace any same-named keys the
        // starting intent carried.
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String fromUri, String errorMessage, Intent source) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastCancelled(String fromUri, Intent source) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastProgress(String fromUri, long bytesSoFar, long totalBytes, Intent source) {

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1065329.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.PROGRESS_BYTES", bytesSoFar);
        // totalBytes is still 0 here if setTotalBytes was never called.
        intent.putExtra("com.mivorio.dev794332.app1065329.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);

    }

    //endregion
}
