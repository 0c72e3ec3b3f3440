// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.extractor;

/**
 * Only WAV is read here, by ExtractorMediaSource itself.
 */
public final class DefaultExtractorsFactory {
}
