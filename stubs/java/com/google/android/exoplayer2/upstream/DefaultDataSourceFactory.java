// Replacement of ExoPlayer r2.5's API (no sound output).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Its data sources read file URIs (and bare paths) from the file, and hand every other URI to the
 * base factory's data source.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory baseDataSourceFactory;

    /**
     * The context and bandwidth meter are ignored; no transfer events are reported, unlike the
     * library.
     */
    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter listener,
                                    DataSource.Factory baseDataSourceFactory) {
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultDataSource(baseDataSourceFactory.createDataSource());
    }

    private static final class DefaultDataSource implements DataSource {

        private final DataSource baseDataSource;
        private FileInputStream fileStream;

        DefaultDataSource(DataSource baseDataSource) {
            this.baseDataSource = baseDataSource;
        }

        @Override
        public long open(Uri uri) throws IOException {
            String scheme = uri.getScheme();
            // Only file URIs and scheme-less paths are read locally; unlike the library's
            // DefaultDataSource, asset and content URIs are handed to the base source too.
            if (scheme == null || scheme.equals("file")) {
                fileStream = new FileInputStream(uri.getPath());
                return fileStream.getChannel().size();
            }
            return baseDataSource.open(uri);
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (fileStream != null) {
                return fileStream.read(buffer, offset, readLength);
            }
            return baseDataSource.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            if (fileStream != null) {
                fileStream.close();
                fileStream = null;
            } else {
                baseDataSource.close();
            }
        }
    }
}
