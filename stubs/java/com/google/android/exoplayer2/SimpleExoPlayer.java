// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays on a clock instead of an audio device. The clock moves only while playWhenReady is set
 * and the state is STATE_READY; it reads SystemClock.elapsedRealtime(). Listeners hear every
 * change on the main looper. Like the library's player, it is called from the main thread.
 */
public class SimpleExoPlayer implements Player {

    /**
     * The duration while none is known.
     */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };
    private MediaSource mediaSource;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    // The position was positionMs at clockStartMs and has moved since then if the clock runs.
    private long positionMs;
    private long clockStartMs;
    private int bufferedPercentage;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts from position 0 in STATE_BUFFERING; STATE_READY follows once the media's header is
     * read, STATE_IDLE if the load fails.
     */
    public void prepare(final MediaSource mediaSource) {
        if (this.mediaSource != null) {
            this.mediaSource.releaseSource();
        }
        this.mediaSource = mediaSource;
        durationMs = TIME_UNSET;
        bufferedPercentage = 0;
        positionMs = 0;
        clockStartMs = SystemClock.elapsedRealtime();
        playbackState = STATE_BUFFERING;
        scheduleEnd();
        reportState();
        mediaSource.prepareSource(new MediaSource.Listener() {
            @Override
            public void onSourceInfoRefreshed(final long durationMs) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SimpleExoPlayer.this.mediaSource == mediaSource) {
                            onPrepared(durationMs);
                        }
                    }
                });
            }

            @Override
            public void onBufferedPercentageChanged(final int bufferedPercentage) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SimpleExoPlayer.this.mediaSource == mediaSource) {
                            SimpleExoPlayer.this.bufferedPercentage = bufferedPercentage;
                        }
                    }
                });
            }

            @Override
            public void onSourceError(IOException error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (SimpleExoPlayer.this.mediaSource == mediaSource) {
                            setState(STATE_IDLE);
                        }
                    }
                });
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdClock();
            this.playWhenReady = playWhenReady;
            scheduleEnd();
            reportState();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /**
     * A seek from STATE_ENDED goes back to STATE_READY.
     */
    public void seekTo(long positionMs) {
        holdClock();
        this.positionMs = Math.max(0, durationMs != TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
        if (playbackState == STATE_ENDED) {
            playbackState = STATE_READY;
            reportState();
        }
        scheduleEnd();
    }

    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        long position = positionMs;
        if (isClockRunning()) {
            position += SystemClock.elapsedRealtime() - clockStartMs;
        }
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    /**
     * No sound is made, so there is no volume to set.
     */
    public void setVolume(float audioVolume) {
    }

    private void onPrepared(long durationMs) {
        holdClock();
        this.durationMs = durationMs;
        positionMs = Math.min(positionMs, durationMs);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onTracksChanged(new TrackGroupArray(), new TrackSelectionArray());
                }
            }
        });
        setState(STATE_READY);
    }

    private void checkEnded() {
        if (!isClockRunning()) {
            return;
        }
        if (getCurrentPosition() < durationMs) {
            holdClock();
            scheduleEnd();
            return;
        }
        setState(STATE_ENDED);
    }

    private void setState(int playbackState) {
        holdClock();
        this.playbackState = playbackState;
        scheduleEnd();
        reportState();
    }

    private boolean isClockRunning() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /**
     * Fixes the position before a change to what moves the clock.
     */
    private void holdClock() {
        positionMs = getCurrentPosition();
        clockStartMs = SystemClock.elapsedRealtime();
    }

    /**
     * Schedules the check for the end of the media, for when the clock will reach the duration.
     */
    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (isClockRunning()) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - positionMs));
        }
    }

    private void reportState() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
                }
            }
        });
    }
}
