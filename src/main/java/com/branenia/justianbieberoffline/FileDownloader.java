/*
 * Downloads one URL per intent on the IntentService worker thread. The bytes stream into a .part
 * file, which is renamed to TO_PATH only once it is complete. Each reply goes out by local
 * broadcast with the request's extras copied on. onDestroy sets the cancelled flag, which the read
 * loop tests, so stopping the service ends the current download with CANCELLED.
 */
package com.branenia.justianbieberoffline;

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
 * An {@link android.app.IntentService} that fetches FROM_URI over HTTP into TO_PATH, and answers
 * through the local broadcast manager with DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 * Every answer carries the extras of the intent that started the download.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread when the service is stopped, read by the download loop.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final File toFile = new File(intent.getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH"));
        // An existing target without OVERWRITE counts as done: DOWNLOADED is sent without opening
        // a connection.
        if (toFile.exists() && !intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.OVERWRITE", false)) {
            broadcast(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADED");
            return;
        }
        // The bytes go to a part file first, so that no part of a failed or cancelled download is
        // left at TO_PATH.
        final File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI")).openConnection();
            final String acceptHeader = intent.getStringExtra("com.branenia.justianbieberoffline.extra.ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request. Codes of 400 and above answer ERROR before any
            // part file exists, so there is nothing to delete.
            final int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                broadcastError(intent, getString(R.string.http_error, responseCode, connection.getResponseMessage()));
                return;
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.branenia.justianbieberoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased, so
            // "Audio/MPEG; charset=x" becomes "audio/mpeg" and matches only a lowercase list
            // entry. A missing type or list skips the check.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, getString(R.string.unacceptable_content_type, contentType));
                return;
            }
            broadcast(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADING");
            // getContentLength gives -1 when the length is unknown, which turns off the
            // completeness check below.
            final long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(partFile);
            try {
                final byte[] buffer = new byte[64 * 1024];
                int count;
                // The flag is tested before each read of up to 64 KiB; a read that is already
                // blocked is not interrupted.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Sends one PROGRESS answer per buffer, carrying the bytes so far and the
                    // total, which may be -1.
                    Intent progressIntent = answer(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.PROGRESS");
                    progressIntent.putExtra("com.branenia.justianbieberoffline.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.branenia.justianbieberoffline.extra.TOTAL_BYTES", totalBytes);
                    broadcaster.sendBroadcast(progressIntent);
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again because the loop also ends on cancel; the partial file is removed and
            // nothing reaches TO_PATH.
            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                partFile.delete();
                broadcast(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.CANCELLED");
            } else if (totalBytes >= 0 && progressBytes != totalBytes) {
                // the connection ended before the file was whole
                throw new IOException("Received " + progressBytes + " of " + totalBytes + " bytes");
            } else if (partFile.renameTo(toFile)) {
                // Reached only after a matching or unknown length and a successful rename; 600000
                // of 1000000 bytes would instead throw above and end in the catch.
                broadcast(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADED");
            } else {
                throw new IOException("Unable to move " + partFile + " to " + toFile);
            }
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
            // Every IOException, including a malformed URL and the two thrown above, deletes the
            // part file and answers ERROR with the exception text.
            broadcastError(intent, e.toString());
        } finally {
            // Runs on every path, including the early returns after an HTTP error or a refused
            // content type.
            if (connection != null) connection.disconnect();
        }
    }

    private Intent answer(Intent intent, String action) {
        final Intent answer = new Intent();
        answer.setAction(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so FROM_URI, TO_PATH and any caller extras travel back with
        // each answer.
        answer.putExtras(intent);
        return answer;
    }

    private void broadcast(Intent intent, String action) {
        broadcaster.sendBroadcast(answer(intent, action));
    }

    private void broadcastError(Intent intent, String errorMessage) {
        final Intent answer = answer(intent, "com.branenia.justianbieberoffline.FileDownloader.broadcast.ERROR");
        // Only ERROR answers carry ERROR_MESSAGE, which is either a formatted resource string or
        // the exception text.
        answer.putExtra("com.branenia.justianbieberoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(answer);
    }
}
