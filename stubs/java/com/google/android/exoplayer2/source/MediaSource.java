// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Called on the source's loading thread.
     */
    interface Listener {

        void onSourceInfoRefreshed(long durationMs);

        void onBufferedPercentageChanged(int bufferedPercentage);

        void onSourceError(IOException error);
    }

    /**
     * Starts loading the media on a background thread.
     */
    void prepareSource(Listener listener);

    /**
     * Stops the loading; the listener hears nothing more.
     */
    void releaseSource();
}
