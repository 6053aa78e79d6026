/*
 * Downloads one URI per intent on the worker thread. After a DOWNLOADING broadcast it sends the
 * request and checks the status code and MIME type. It then copies the body to the target file in
 * 16 KB reads, broadcasting progress after each one. onDestroy sets a volatile flag that the copy
 * loop checks, so stopping the service ends the transfer and deletes the partial file. All
 * broadcasts go through broadcast, which copies in the start intent's extras.
 */
package com.dordabex.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * <b>FileDownloader</b> fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, overwriting it.
 * <p>Broadcasts, each with all the extras it was started with:</p>
 * <ul>
 * <li>BROADCAST_DOWNLOADING</li>
 * <li>BROADCAST_PROGRESS, with EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES</li>
 * <li>BROADCAST_DOWNLOADED</li>
 * <li>BROADCAST_CANCELLED: the service was stopped during the transfer</li>
 * <li>BROADCAST_ERROR, with EXTRA_ERROR_MESSAGE: the answer is not 200, its MIME type is
 * unacceptable, or the transfer failed</li>
 * </ul>
 */
public class FileDownloader extends IntentService {

    public final static String EXTRA_ACCEPT_HEADER = "com.dordabex.ahmad.extra.ACCEPT_HEADER";
    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dordabex.ahmad.extra.UNACCEPTABLE_MIME_TYPES";
    public final static String EXTRA_PROGRESS_BYTES = "com.dordabex.ahmad.extra.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.dordabex.ahmad.extra.TOTAL_BYTES";

    public final static String BROADCAST_DOWNLOADING = "com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADING";
    public final static String BROADCAST_PROGRESS = "com.dordabex.ahmad.FileDownloader.broadcast.PROGRESS";
    public final static String BROADCAST_DOWNLOADED = "com.dordabex.ahmad.FileDownloader.broadcast.DOWNLOADED";
    public final static String BROADCAST_CANCELLED = "com.dordabex.ahmad.FileDownloader.broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = "com.dordabex.ahmad.FileDownloader.broadcast.ERROR";

    /**
     * Once set it is never cleared, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread while onHandleIntent may still be copying on the worker thread;
        // the volatile write is what lets the loop see it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast(intent, BROADCAST_DOWNLOADING);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // A non-200 answer ends here without touching any file already at the target path.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((mimeType != null) && (unacceptable != null)
                    && unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as
            // EXTRA_TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            File folder = file.getParentFile();
            if (folder != null) {
                // Creates any missing parent folders, such as the cache folder.
                folder.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The flag is checked before each read, so a read that is already blocked finishes
                // first; one progress broadcast goes out per chunk.
                while (!cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progressIntent = new Intent(BROADCAST_PROGRESS);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                    broadcast(intent, progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // A cancelled transfer leaves a partial file, which is removed before the
                // CANCELLED broadcast.
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            } else {
                broadcast(intent, BROADCAST_DOWNLOADED);
            }
        } catch (IOException e) {
            // Any IOException, even one raised before the copy began, deletes whatever is at the
            // target path.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent intent, String errorMessage) {
        Intent errorIntent = new Intent(BROADCAST_ERROR);
        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast(intent, errorIntent);
    }

    private void broadcast(Intent intent, String action) {
        broadcast(intent, new Intent(action));
    }

    /**
     * The start intent's extras are added after the result's own, so a same-named extra from the
     * start intent replaces the result's value.
     */
    private void broadcast(Intent intent, Intent resultIntent) {
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
