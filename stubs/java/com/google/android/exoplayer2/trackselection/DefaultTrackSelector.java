// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.trackselection;

/**
 * There is a single audio track, so nothing is selected.
 */
public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
