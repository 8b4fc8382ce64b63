// Small working replacement for the Fetch2 download library (com.tonyodev.fetch2), which is not
// available here. Downloads each enqueued URL over HTTP (GET, following redirects) into its file on a
// fixed pool of worker threads. Every listener and Func callback is posted to the main looper.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Fetch {

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final AtomicInteger sNextThread = new AtomicInteger(1);

    private final ExecutorService mExecutor;
    private final Handler mMainHandler;
    private final List<Download> mDownloads = new CopyOnWriteArrayList<>();
    private final List<FetchListener> mListeners = new CopyOnWriteArrayList<>();

    private Fetch(FetchConfiguration configuration) {
        mMainHandler = new Handler(Looper.getMainLooper());
        mExecutor = Executors.newFixedThreadPool(configuration.getDownloadConcurrentLimit(), runnable -> {
            Thread thread = new Thread(runnable, "fetch-download-" + sNextThread.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static Fetch getInstance(FetchConfiguration configuration) {
        return new Fetch(configuration);
    }

    public void enqueue(Request request, Func<Request> onEnqueued) {
        Download download = new Download(request.getUrl(), request.getFile(), Status.QUEUED);
        mDownloads.add(download);

        Download queued = download.copy();
        notifyListeners(listener -> listener.onQueued(queued, false));
        if (onEnqueued != null) {
            mMainHandler.post(() -> onEnqueued.call(request));
        }
        mExecutor.execute(() -> runDownload(download));
    }

    public void addListener(FetchListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(FetchListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Lists only what this instance enqueued since it was made, kept in memory; Fetch2 keeps its
     * downloads in a database, so it also reports ones from earlier runs.
     */
    public void getDownloads(Func<List<Download>> func) {
        mMainHandler.post(() -> {
            List<Download> snapshot = new ArrayList<>();
            for (Download download : mDownloads) {
                snapshot.add(download.copy());
            }
            func.call(snapshot);
        });
    }

    private void runDownload(Download download) {
        download.update(Status.DOWNLOADING);
        Download started = download.copy();
        List<DownloadBlock> noBlocks = Collections.emptyList();
        notifyListeners(listener -> listener.onStarted(started, noBlocks, 1));

        try {
            fetchToFile(download.getUrl(), new File(download.getFile()));
            download.update(Status.COMPLETED);
            Download completed = download.copy();
            notifyListeners(listener -> listener.onCompleted(completed));
        } catch (IOException | RuntimeException e) {
            download.update(Status.FAILED);
            Download failed = download.copy();
            notifyListeners(listener -> listener.onError(failed, Error.UNKNOWN, e));
        }
    }

    private void fetchToFile(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + url);
            }

            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private void notifyListeners(ListenerEvent event) {
        mMainHandler.post(() -> {
            for (FetchListener listener : mListeners) {
                event.deliver(listener);
            }
        });
    }

    private interface ListenerEvent {
        void deliver(FetchListener listener);
    }
}
