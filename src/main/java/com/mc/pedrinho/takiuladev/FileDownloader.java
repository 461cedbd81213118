package com.mc.pedrinho.takiuladev;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file at a time on its own worker thread. Each start without an action queues the
 * download of FROM_URI to TO_PATH; the file is written to TO_PATH + ".part" and renamed when
 * complete, so TO_PATH only ever holds a finished file. Every broadcast echoes the request's
 * AUDIO_CACHE_FILENAME, FROM_URI, TO_PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader extends Service {

    static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.audioapp.extra.";

    private LocalBroadcastManager broadcastManager;
    private ExecutorService worker;
    // Waiting and running downloads; also the lock for their state changes
    private final List<Download> downloads = new ArrayList<>();
    private int lastStartId;

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        boolean started;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        }

        @Override
        public void run() {
            synchronized (downloads) {
                // A download cancelled while waiting is no longer in the list
                if (!downloads.contains(this)) {
                    return;
                }
                started = true;
            }
            send(this, "DOWNLOADING", new Intent());
            File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
            File temp = new File(target.getPath() + ".part");
            String error = null;
            boolean renamed = false;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String mimeType = mimeType(connection.getContentType());
                List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (code != HttpURLConnection.HTTP_OK) {
                    error = getString(R.string.download_error_http, code, connection.getResponseMessage());
                } else if (refused != null && refused.contains(mimeType)) {
                    error = getString(R.string.download_error_mime, mimeType);
                } else {
                    copy(connection, temp);
                    synchronized (downloads) {
                        // A cancel that arrives before this point still wins
                        if (!cancelled) {
                            renamed = temp.renameTo(target);
                            if (!renamed) {
                                error = getString(R.string.download_error_io, target.getPath());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                error = getString(R.string.download_error_io, e.toString());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            synchronized (downloads) {
                downloads.remove(this);
            }
            if (!renamed) {
                temp.delete();
            }
            if (cancelled) {
                send(this, "CANCELLED", new Intent());
            } else if (error != null) {
                Intent errorIntent = new Intent();
                errorIntent.putExtra(EXTRA + "ERROR_MESSAGE", error);
                send(this, "ERROR", errorIntent);
            } else {
                send(this, "DOWNLOADED", new Intent());
            }
            stopIfIdle();
        }

        // Writes the body to the file, sending PROGRESS at most every 250 ms; stops at the next
        // read once cancelled
        private void copy(HttpURLConnection connection, File file) throws IOException {
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[8192];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int read;
                while (!cancelled && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= 250) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(this, "PROGRESS", progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        }
    }

    // The media type of a Content-Type header without its parameters, in lower case
    private static String mimeType(String contentType) {
        if (contentType == null) {
            return "";
        }
        return contentType.split(";")[0].trim().toLowerCase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The id is set together with the list, so stopIfIdle never stops a service that has just
        // been given a download
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (downloads) {
                lastStartId = startId;
            }
            cancel(intent.getStringExtra(EXTRA + "FROM_URI"), false);
            stopIfIdle();
        } else {
            Download download = new Download(intent);
            synchronized (downloads) {
                lastStartId = startId;
                downloads.add(download);
            }
            worker.execute(download);
        }
        return START_NOT_STICKY;
    }

    /**
     * Cancels the downloads of the URI (of all URIs when all is true). A waiting download is
     * dropped and reported CANCELLED at once; a running one stops at its next read and reports
     * CANCELLED from the worker.
     */
    private void cancel(String fromUri, boolean all) {
        List<Download> dropped = new ArrayList<>();
        synchronized (downloads) {
            for (Download download : new ArrayList<>(downloads)) {
                if (all || download.fromUri.equals(fromUri)) {
                    download.cancelled = true;
                    if (!download.started) {
                        downloads.remove(download);
                        dropped.add(download);
                    }
                }
            }
        }
        for (Download download : dropped) {
            send(download, "CANCELLED", new Intent());
        }
    }

    private void stopIfIdle() {
        synchronized (downloads) {
            if (downloads.isEmpty()) {
                stopSelf(lastStartId);
            }
        }
    }

    // Broadcasts the message with the request's echoed extras added
    private void send(Download download, String message, Intent intent) {
        Intent request = download.request;
        intent.setAction(BROADCAST + message);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "FROM_URI", download.fromUri);
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Nothing is left unanswered: every waiting or running download ends CANCELLED
        cancel(null, true);
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
