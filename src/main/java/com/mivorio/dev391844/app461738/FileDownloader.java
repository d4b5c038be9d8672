/*
 * Runs queued file downloads one at a time on the IntentService worker thread and reports them
 * through local broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. onStartCommand
 * sees every intent on the main thread first. There a CANCEL is recorded in cancelledUris and
 * flags the running download when its URI matches, or when it has no URI at all. The CANCEL is
 * then queued like any request, so onHandleIntent can drop the record once earlier requests have
 * run. The volatile cancelled flag, fromUri and timestamp are shared between the two threads, and
 * ProgressListener hands the flag back to the transfer so it stops.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {


    /**
     * Action and extra keys shared with the callers that start this service and with the receivers
     * of its broadcasts; each outgoing broadcast copies the request's extras and then sets
     * EXTRA_FROM_URI, so receivers can match it to their request.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev391844.app461738.FileDownloader.action.CANCEL";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev391844.app461738.extra.ACCEPT_HEADER";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE";
    static final String EXTRA_FROM_URI = "com.mivorio.dev391844.app461738.extra.FROM_URI";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev391844.app461738.extra.OVERWRITE";
    /**
     * PROGRESS broadcasts carry the byte counts; EXTRA_TIMESTAMP is optional on both requests and
     * cancels, and 0 means absent.
     */
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev391844.app461738.extra.PROGRESS_BYTES";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev391844.app461738.extra.TIMESTAMP";
    static final String EXTRA_TO_PATH = "com.mivorio.dev391844.app461738.extra.TO_PATH";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev391844.app461738.extra.TOTAL_BYTES";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev391844.app461738.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Broadcast actions; each goes out through the local broadcast manager with CATEGORY_DEFAULT
     * added.
     */
    static final String FILE_DOWNLOADER_BROADCAST_CANCELLED = "com.mivorio.dev391844.app461738.FileDownloader.broadcast.CANCELLED";

    static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADED = "com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADED";

    static final String FILE_DOWNLOADER_BROADCAST_DOWNLOADING = "com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADING";
    static final String FILE_DOWNLOADER_BROADCAST_ERROR = "com.mivorio.dev391844.app461738.FileDownloader.broadcast.ERROR";
    static final String FILE_DOWNLOADER_BROADCAST_PROGRESS = "com.mivorio.dev391844.app461738.FileDownloader.broadcast.PROGRESS";


    /**
     * Set by onStartCommand or onDestroy on the main thread and read on the worker thread;
     * onHandleIntent recomputes it for every request, so a cancel carries over to a later request
     * only through cancelledUris.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the request being handled, read by onStartCommand to decide whether a
     * CANCEL hits it; they keep their last values after the request ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Cancel timestamps by URI, kept from a cancel's arrival until it leaves the queue, so that a
     * request for the URI queued before the cancel is dropped when its turn comes.
     */
    private final ConcurrentHashMap<String, Long> cancelledUris = new ConcurrentHashMap<>();
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can use it.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current or last transfer, kept so onStartCommand and onDestroy can flag it
     * as cancelled mid-download.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        // Names the worker thread on which requests are handled one at a time in arrival order.
        super("FileDownloader");
    }

    /**
     * Returns the destination file when it was downloaded, or when it already existed with
     * overwrite off, and null after an IOException, which is reported as ERROR. A directory
     * destination gets a file name guessed from the URL.
     */
    private File downloadFile(String fromUriString, String toPathString, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        /* input validation */
        if (fromUriString != null && toPathString != null) {
            File toFile = new File(toPathString);

            /* if toPath is directory, determine filename */
            if (toFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUriString, null, null);
                if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                toFile = new File(toFile, filename);
            }

            /* handle existing file */
            if (overwrite == false) {
                if (toFile.exists()) {
                    return toFile;
                }
            }

            /* keep wifi awake during the download */
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                try {
                    if (wifiLock != null) {
                        // A lock that is not reference-counted is freed by a single release,
                        // however often it was acquired; the finally below releases it on success
                        // and on any exception.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    /* broadcast downloading message */
                    String downloadingPath = toFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (requestIntent != null) downloadingIntent.putExtras(requestIntent.getExtras());
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUriString);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, downloadingPath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    /* download file */
                    progressListener = new ProgressListener(fromUriString, new Intent(requestIntent));
                    FileTransfer.download(fromUriString, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    return toFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUriString, e.getMessage(), requestIntent);
                }
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Sends CANCELLED with the request's extras and URI, so receivers can tell which request was
     * dropped.
     */
    private void broadcastCancelled(String url, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(FILE_DOWNLOADER_BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) cancelledIntent.putExtras(requestIntent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, url);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * url may be null when the request lacked a URI; errorMessage comes from the exception or from
     * a string resource.
     */
    private void broadcastError(String url, String errorMessage, Intent requestIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(FILE_DOWNLOADER_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) errorIntent.putExtras(requestIntent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, url);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so a transfer still in progress is told
        // to stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        /* a cancel leaves the queue: the requests queued before it have all been handled */
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Removes the record only if it still holds this cancel's timestamp, so a newer cancel
            // for the same URI, queued behind this one, keeps its record.
            if (cancelFromUri != null) cancelledUris.remove(cancelFromUri, intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
            return;
        }

        /* get url, destination path and optional accept header */
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which turns off the age check below.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        // Holds the same lock as onStartCommand: a cancel for this URI either lands in
        // cancelledUris before this read or runs afterwards and sees the new fromUri, so resetting
        // the flag here cannot lose it.
        synchronized (this) {
            // Only a cancel for this request counts, also one that came while it was queued.
            Long cancelTimestamp = (fromUri != null) ? cancelledUris.get(fromUri) : null;
            // A record cancels the request unless both stamps are set and the cancel is older:
            // cancel 300 against request 200 cancels, cancel 100 against request 200 does not, and
            // a 0 on either side cancels.
            cancelled = cancelTimestamp != null && !(cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        /* validate parameters */
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        /* download file */
        File downloadedFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        /* if downloader cancelled, broadcast cancelled */
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        /* if file returned, broadcast downloaded */
        if (downloadedFile != null) {

            /* broadcast download message */
            String downloadedPath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(FILE_DOWNLOADER_BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadedIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);

            /* Timestamp is optional */
            long cancelIntentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

            /*
             * Cancellation requests older than the current download are ignored.
             * The timestamp check is skipped if either intent has no timestamp.
             */
            boolean notOlder = !((cancelIntentTimestamp != 0L && timestamp != 0L && cancelIntentTimestamp < timestamp));
            // Recorded even when it does not hit the current download, so a matching request still
            // in the queue is dropped when it starts; an empty URI records nothing.
            if (cancelFromUri != null && cancelFromUri.length() > 0) cancelledUris.put(cancelFromUri, cancelIntentTimestamp);

            // A null URI cancels whatever is running; otherwise only a matching cancel that is not
            // older does, and an empty URI cancels nothing.
            if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && notOlder)) {
                // The download reports CANCELLED itself when it stops, and the queue behind it
                // goes on.
                cancelled = true;
                if (progressListener != null) progressListener.cancelled = true;
            }
        }
        // The cancel is still queued, so onHandleIntent removes its record after every request
        // ahead of it has run.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns FileTransfer callbacks into PROGRESS broadcasts for one download and tells the
     * transfer when to stop.
     */
    private final class ProgressListener implements FileTransfer.TransferListener {
        /**
         * Set from the main thread through the service's progressListener field.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total, but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2
            // MiB, and a total of 0 before setTotalBytes gives 2 MiB.
            return Math.max( (int)( 0.05 * (totalBytes) ), 2 * 1024 * 1024 );
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(FILE_DOWNLOADER_BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
                // Stays 0 while setTotalBytes has not been called, so receivers then see 0 for the
                // total.
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            // Returns the cancel flag, and nothing is broadcast once it is set. A cancel may come
            // before this listener exists.
            return cancelled || FileDownloader.this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
