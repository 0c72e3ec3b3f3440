// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.EOFException;
import java.io.IOException;

/**
 * Loads the whole media through a data source on its own thread. The media must be a RIFF/WAVE
 * file: its duration is the data chunk size divided by the fmt chunk byte rate.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {

        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private volatile boolean released;

    /**
     * Load errors reach the event listener on eventHandler; with no handler, as in the library,
     * the listener hears nothing.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        // The extractors factory is dropped, whereas the library's source reads the media with the
        // factory's extractors, which cover MP3, MP4, Ogg and other formats besides WAV.
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public void prepareSource(final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DataSource dataSource = dataSourceFactory.createDataSource();
                try {
                    dataSource.open(uri);
                    load(dataSource, listener);
                } catch (final IOException e) {
                    if (!released) {
                        if (eventHandler != null && eventListener != null) {
                            eventHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    eventListener.onLoadError(e);
                                }
                            });
                        }
                        listener.onSourceError(e);
                    }
                } finally {
                    try {
                        dataSource.close();
                    } catch (IOException e) {
                        // The media is read already.
                    }
                }
            }
        }, "ExoPlayer:Loader").start();
    }

    @Override
    public void releaseSource() {
        released = true;
    }

    private void load(DataSource dataSource, Listener listener) throws IOException {
        byte[] header = new byte[12];
        readFully(dataSource, header, 12);
        // Any media that is not RIFF/WAVE ends here in an IOException that reaches onLoadError and
        // onSourceError, where the library's default extractors would play it.
        if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
            throw new IOException("Not a RIFF/WAVE file: " + uri);
        }
        long byteRate = 0;
        long dataSize;
        byte[] chunkHeader = new byte[8];
        while (true) {
            readFully(dataSource, chunkHeader, 8);
            String chunkId = new String(chunkHeader, 0, 4, "US-ASCII");
            long chunkSize = littleEndian(chunkHeader, 4, 4);
            if ("data".equals(chunkId)) {
                dataSize = chunkSize;
                break;
            }
            // Chunks are padded to an even size.
            long remaining = chunkSize + (chunkSize & 1);
            if ("fmt ".equals(chunkId)) {
                if (chunkSize < 16) {
                    throw new IOException("Invalid fmt chunk: " + uri);
                }
                byte[] fmt = new byte[16];
                readFully(dataSource, fmt, 16);
                byteRate = littleEndian(fmt, 8, 4);
                remaining -= 16;
            }
            byte[] skipped = new byte[1024];
            while (remaining > 0) {
                int length = (int) Math.min(remaining, skipped.length);
                readFully(dataSource, skipped, length);
                remaining -= length;
            }
        }
        if (byteRate == 0) {
            throw new IOException("No fmt chunk before the data chunk: " + uri);
        }
        if (released) {
            return;
        }
        listener.onSourceInfoRefreshed(dataSize * 1000 / byteRate);

        // The rest is read through to the end of the data; the samples are not played.
        byte[] buffer = new byte[16 * 1024];
        long loaded = 0;
        int bufferedPercentage = 0;
        int read;
        while (!released && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
            loaded += read;
            int percentage = dataSize > 0 ? (int) Math.min(100, loaded * 100 / dataSize) : 0;
            if (percentage != bufferedPercentage) {
                bufferedPercentage = percentage;
                listener.onBufferedPercentageChanged(percentage);
            }
        }
        if (!released && bufferedPercentage != 100) {
            listener.onBufferedPercentageChanged(100);
        }
    }

    private static void readFully(DataSource dataSource, byte[] buffer, int length)
            throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = dataSource.read(buffer, offset, length - offset);
            if (read == -1) {
                throw new EOFException("Unexpected end of the media");
            }
            offset += read;
        }
    }

    private static long littleEndian(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }
}
