// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
