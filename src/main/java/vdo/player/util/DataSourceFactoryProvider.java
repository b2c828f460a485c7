package vdo.player.util;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Data sources for the SDK's downloads and licences: the manifests it writes to local files, and
 * HTTP(S) with its user agent for everything else.
 */
public final class DataSourceFactoryProvider {
    private DataSourceFactoryProvider() {}

    public static final class Factory implements DataSource.Factory {
        private final DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory();

        public Factory setUserAgent(String userAgent) {
            http.setUserAgent(userAgent);
            return this;
        }

        @Override
        public DataSource createDataSource() {
            // Each data source gets its own file source and a fresh HTTP source, so a user agent
            // must be set before sources are created.
            return new FileOrHttpDataSource(new FileDataSource(), http.createDataSource());
        }
    }

    /** Opens a file: (or scheme-less) URI from the file system and any other over HTTP. */
    private static final class FileOrHttpDataSource implements DataSource {
        private final DataSource file;
        private final DataSource http;
        @Nullable
        private DataSource opened;

        FileOrHttpDataSource(DataSource file, DataSource http) {
            this.file = file;
            this.http = http;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            // The listener goes to both sources because the one that opens is only known at open.
            file.addTransferListener(transferListener);
            http.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            String scheme = dataSpec.uri.getScheme();
            // A URI with no scheme, such as a bare path, is read as a file.
            opened = scheme == null || "file".equals(scheme) ? file : http;
            return opened.open(dataSpec);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Only valid after open; before it, opened is null.
            return opened.read(buffer, offset, length);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return opened == null ? null : opened.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return opened == null ? java.util.Collections.emptyMap() : opened.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            if (opened != null) {
                try {
                    opened.close();
                } finally {
                    // Cleared even when close throws, so getUri and getResponseHeaders report
                    // nothing afterwards and a second close does nothing.
                    opened = null;
                }
            }
        }
    }
}
