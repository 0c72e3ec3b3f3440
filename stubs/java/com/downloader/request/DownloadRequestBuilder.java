/*
 * Replacement for PRDownloader's DownloadRequestBuilder: the url, folder and file name of one
 * download, and its tag.
 */
package com.downloader.request;

import okhttp3.OkHttpClient;

public class DownloadRequestBuilder {

    private final OkHttpClient client;
    private final String url;
    private final String dirPath;
    private final String fileName;
    private Object tag;

    public DownloadRequestBuilder(OkHttpClient client, String url, String dirPath, String fileName) {
        this.client = client;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequestBuilder setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public DownloadRequest build() {
        return new DownloadRequest(client, url, dirPath, fileName, tag);
    }
}
