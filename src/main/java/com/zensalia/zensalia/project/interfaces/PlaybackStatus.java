/*
 * Holds the two playback states a player can report.
 */
package com.zensalia.zensalia.project.interfaces;

public enum PlaybackStatus {
    PLAYING, PAUSED
}
