/*
 * Replacement for PRDownloader's DownloadRequest, on OkHttp 3. start() fetches the url on
 * OkHttp's dispatcher, writes it to dirPath/fileName.temp and renames that to dirPath/fileName
 * once complete, so the file only exists when whole. An HTTP error or an IO failure calls
 * onError. Every listener runs on the main looper.
 */
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadRequest {

    private static final int PROGRESS_STEP = 64 * 1024;

    private final OkHttpClient client;
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(OkHttpClient client, String url, String dirPath, String fileName, Object tag) {
        this.client = client;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.tag = tag;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        this.onStartOrResumeListener = listener;
        return this;
    }

    /**
     * Downloads are never paused here, so the listener is not kept.
     */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        this.onProgressListener = listener;
        return this;
    }

    /**
     * PRDownloader's start returns an int download id, which pause, resume and cancel take; here
     * it returns nothing, so a download cannot be addressed after it starts.
     */
    public void start(final OnDownloadListener listener) {
        Request request = new Request.Builder().url(url).tag(tag).build();
        if (onStartOrResumeListener != null) {
            final OnStartOrResumeListener startListener = onStartOrResumeListener;
            post(new Runnable() {
                @Override
                public void run() {
                    startListener.onStartOrResume();
                }
            });
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(listener, new Error(0, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                File dir = new File(dirPath);
                File file = new File(dir, fileName);
                File temp = new File(dir, fileName + ".temp");
                try {
                    if (!response.isSuccessful()) {
                        postError(listener, new Error(response.code(), response.message()));
                        return;
                    }
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IOException("cannot create " + dir);
                    }
                    writeBody(response.body(), temp);
                    if (!temp.renameTo(file)) {
                        throw new IOException("cannot rename " + temp + " to " + file);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (IOException e) {
                    temp.delete();
                    postError(listener, new Error(0, e.toString()));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void writeBody(ResponseBody body, File temp) throws IOException {
        long totalBytes = body.contentLength();
        long currentBytes = 0;
        long reportedBytes = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        // FileOutputStream truncates any leftover temp file, so every download starts from byte
        // zero. PRDownloader instead continues from a partial temp file with a range request when
        // a paused download resumes.
        OutputStream out = new FileOutputStream(temp);
        try {
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                currentBytes += count;
                if (currentBytes - reportedBytes >= PROGRESS_STEP) {
                    postProgress(currentBytes, totalBytes);
                    reportedBytes = currentBytes;
                }
            }
        } finally {
            out.close();
        }
        if (currentBytes != reportedBytes) {
            postProgress(currentBytes, totalBytes);
        }
    }

    private void postProgress(long currentBytes, long totalBytes) {
        if (onProgressListener != null) {
            final OnProgressListener progressListener = onProgressListener;
            final Progress progress = new Progress(currentBytes, totalBytes);
            post(new Runnable() {
                @Override
                public void run() {
                    progressListener.onProgress(progress);
                }
            });
        }
    }

    private void postError(final OnDownloadListener listener, final Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
