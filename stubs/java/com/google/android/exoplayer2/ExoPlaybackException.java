// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
