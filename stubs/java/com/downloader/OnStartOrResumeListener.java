/*
 * Replacement for PRDownloader's OnStartOrResumeListener: told on the main looper when the
 * download starts.
 */
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
