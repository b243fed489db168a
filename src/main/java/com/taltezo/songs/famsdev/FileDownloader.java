/*
 * Downloads run one at a time on the IntentService worker thread, each request naming a source
 * URL, a target path and a timestamp. Data is written to the path plus ".part" and renamed to the
 * path only after a complete, uncancelled read, so the target file comes into being only through
 * that rename. CANCEL intents are taken in onStartCommand and never reach the queue; they record a
 * cancel time per URL in a concurrent map, which the worker checks before it starts and before
 * each read. Besides the final broadcast, DOWNLOADING is sent when a transfer begins and PROGRESS
 * while it runs.
 */
package com.taltezo.songs.famsdev;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request, in order, to the path the request names. Every request gets
 * exactly one final local broadcast (DOWNLOADED, CANCELLED or ERROR) carrying the request's extras.
 * A CANCEL request is handled at once and cancels the running or queued downloads of its URL that
 * were requested before it.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.taltezo.songs.famsdev.FileDownloader.broadcast.";
    private static final String EXTRA = "com.taltezo.songs.famsdev.extra.";

    /**
     * The latest cancel time per URL; entries stay, so a cancel goes on applying to any request of
     * that URL timestamped at or before it.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returning without calling super keeps the cancel off the worker queue, so it takes
        // effect while earlier downloads are still running or queued.
        if (intent != null && "com.taltezo.songs.famsdev.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without a timestamp uses the current time, cancelling every request of
                // that URL made up to now.
                cancelled.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelled.get(url);
        // Example: a request stamped 1000 and a cancel stamped 1500 give cancelled; a request
        // stamped 2000 still runs.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(Intent request, String action, String message) {
        Intent broadcast = new Intent(BROADCAST + action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so receivers can match the result to its URL and path.
        broadcast.putExtras(request.getExtras());
        if (message != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without a timestamp reads as 0, so any recorded cancel of its URL cancels it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(url, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200, redirects included, ends the request with ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code + " " + url);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before the check: "audio/mpeg; charset=x" is compared as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcast(intent, "ERROR", type + " " + url);
                return;
            }
            // -1 when the length is unknown; progress then reports a total of 0.
            long total = connection.getContentLengthLong();
            long done = 0, lastProgress = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                int n;
                while (!isCancelled(url, timestamp) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk sends progress at once; after
                    // that at most one every 500 ms.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.addCategory(Intent.CATEGORY_DEFAULT);
                        progress.putExtras(intent.getExtras());
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", Math.max(total, 0));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the read loop also ends when a cancel arrives mid-transfer.
            if (isCancelled(url, timestamp)) {
                part.delete();
                broadcast(intent, "CANCELLED", null);
            } else if (part.renameTo(new File(path))) {
                broadcast(intent, "DOWNLOADED", null);
            } else {
                part.delete();
                broadcast(intent, "ERROR", "Unable to write " + path);
            }
        } catch (IOException e) {
            // Any I/O failure removes the part file before reporting ERROR.
            part.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
