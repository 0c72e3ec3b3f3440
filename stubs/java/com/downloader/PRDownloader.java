/*
 * Replacement for PRDownloader's entry point, on OkHttp 3. A download writes the file
 * dirPath/fileName through a temporary file; its listeners run on the main looper.
 */
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequestBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class PRDownloader {

    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();
    private static OkHttpClient client = BASE_CLIENT;

    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        client = BASE_CLIENT.newBuilder()
                .readTimeout(config.getReadTimeout(), TimeUnit.MILLISECONDS)
                .connectTimeout(config.getConnectTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(client, url, dirPath, fileName);
    }
}
