/*
 * Replacement for PRDownloader's OnPauseListener. This replacement has no pause, so it is never
 * called.
 */
package com.downloader;

public interface OnPauseListener {

    void onPause();
}
