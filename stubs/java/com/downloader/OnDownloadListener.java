/*
 * Replacement for PRDownloader's OnDownloadListener: told on the main looper when the file is in
 * place or when the download failed.
 */
package com.downloader;

public interface OnDownloadListener {

    void onDownloadComplete();

    void onError(Error error);
}
