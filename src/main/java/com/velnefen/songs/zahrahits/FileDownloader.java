/*
 * Downloads one HTTP(S) resource per intent on an IntentService worker thread and reports each
 * step through local broadcasts whose extras repeat the request's. Data streams into a .part file
 * beside the target and is renamed into place only when complete. Any failure or cancel deletes
 * the partial file. The audio cache services share the static broadcast helper for their own
 * results.
 */
package com.velnefen.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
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
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH. Each step is sent as a local broadcast carrying
 * every extra of the request: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.velnefen.songs.zahrahits.extra.";
    private static final String BROADCAST = "com.velnefen.songs.zahrahits.FileDownloader.broadcast.";

    /**
     * Set by onDestroy on the main thread; the download running on the worker thread stops at it.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Sends action locally with CATEGORY_DEFAULT and every extra of request.
     */
    static void broadcast(Context context, Intent request, String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The file is written beside TO_PATH and renamed to it once complete, so no partial file is
     * left there. Without OVERWRITE an existing TO_PATH is kept and reported as downloaded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        // DOWNLOADING goes out even when the existing file is then kept, so receivers always see
        // it first.
        broadcast(this, intent, BROADCAST + "DOWNLOADING");
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(this, intent, BROADCAST + "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // The caller's ACCEPT_HEADER extra is sent as the Accept request header.
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // A null content type becomes the text null. Parameters are dropped and case is
            // folded, so audio/MPEG; charset=x compares as audio/mpeg.
            String contentType = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // Entries must be lower case and carry no parameters to match.
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The status is checked before the type, so an error response reports its HTTP code.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(contentType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the length is unknown, and that is reported as 0
            // total bytes.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                // Each read of up to 64 KiB sends one PROGRESS broadcast with the running and
                // total byte counts.
                byte[] buffer = new byte[65536];
                // The cancel flag is checked before each write, so a cancel takes effect once the
                // current read returns.
                for (int count = in.read(buffer); (count >= 0) && !cancelled; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    broadcast(this, new Intent(intent).putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes), BROADCAST + "PROGRESS");
                }
            }
            // The streams are closed by now, so the partial file can be deleted or renamed.
            if (cancelled) {
                partial.delete();
                broadcast(this, intent, BROADCAST + "CANCELLED");
            } else if (partial.renameTo(target)) {
                broadcast(this, intent, BROADCAST + "DOWNLOADED");
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            partial.delete();
            // getMessage may be null, and then ERROR_MESSAGE is null.
            broadcast(this, new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()), BROADCAST + "ERROR");
        } finally {
            // Runs on success, cancel and error alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
