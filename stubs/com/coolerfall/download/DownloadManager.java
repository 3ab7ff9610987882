// Stand-in for the com.coolerfall download manager, which no registry serves: a small working
// downloader, one request at a time on a background thread over HttpURLConnection, that reports
// on the main thread.
package com.coolerfall.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManager {

    private static final int START = 0, PROGRESS = 1, FAILURE = 2, SUCCESS = 3;

    private final Handler main = new Handler(Looper.getMainLooper());
    // cancelAll() moves the generation on: work and callbacks of an older one are dropped.
    private final AtomicInteger generation = new AtomicInteger();
    private ExecutorService executor;

    public synchronized int add(final DownloadRequest request) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        final int gen = generation.get();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(request, gen);
            }
        });
        return request.downloadId;
    }

    public synchronized void cancelAll() {
        generation.incrementAndGet();
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    private boolean cancelled(int gen) {
        return gen != generation.get();
    }

    /**
     * Each request is tried once: any exception goes straight to onFailure with status -1, and
     * onRetry is never called. The library, by contrast, can retry a request before it reports
     * failure.
     */
    private void download(DownloadRequest r, int gen) {
        File dest = new File(r.destFilePath);
        boolean writing = false;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(r.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            if (status >= 400) {
                post(r, gen, FAILURE, status, 0, "HTTP " + status + " " + conn.getResponseMessage());
                return;
            }
            long total = conn.getContentLength();
            post(r, gen, START, 0, total, null);
            File parent = dest.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(dest);
            writing = true;
            try {
                byte[] buffer = new byte[16384];
                long written = 0;
                int n;
                while (!cancelled(gen) && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    written += n;
                    post(r, gen, PROGRESS, written, total, null);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled(gen)) {
                dest.delete();
                return;
            }
            post(r, gen, SUCCESS, 0, 0, dest.getAbsolutePath());
        } catch (Exception e) {
            if (writing) {
                dest.delete();
            }
            post(r, gen, FAILURE, -1, 0, String.valueOf(e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void post(final DownloadRequest r, final int gen, final int kind,
                      final long a, final long b, final String text) {
        main.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener l = r.listener;
                if (l == null || cancelled(gen)) {
                    return;
                }
                if (kind == START) {
                    l.onStart(r.downloadId, b);
                } else if (kind == PROGRESS) {
                    l.onProgress(r.downloadId, a, b);
                } else if (kind == FAILURE) {
                    l.onFailure(r.downloadId, (int) a, text);
                } else {
                    l.onSuccess(r.downloadId, text);
                }
            }
        });
    }
}
