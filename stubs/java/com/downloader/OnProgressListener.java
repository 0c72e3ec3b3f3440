/*
 * Replacement for PRDownloader's OnProgressListener: told on the main looper how many bytes are
 * written so far.
 */
package com.downloader;

public interface OnProgressListener {

    void onProgress(Progress progress);
}
