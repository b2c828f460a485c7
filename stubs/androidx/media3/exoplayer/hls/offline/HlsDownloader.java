/*
 * Stand-in for media3's HlsDownloader (media3-exoplayer-hls is not served): it downloads
 * nothing, so an HLS video is not precached (the SDK downloads DASH only). Not the real media3 class.
 */
package androidx.media3.exoplayer.hls.offline;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.offline.Downloader;

import java.util.concurrent.Executor;

public final class HlsDownloader implements Downloader {
    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory) {}

    /** The form media3's DefaultDownloaderFactory looks up. */
    public HlsDownloader(MediaItem mediaItem, CacheDataSource.Factory cacheDataSourceFactory, Executor executor) {}

    @Override
    public void download(Downloader.ProgressListener progressListener) {}

    @Override
    public void cancel() {}

    /**
     * Removes nothing; media3's removes the item's cached data.
     */
    @Override
    public void remove() {}
}
