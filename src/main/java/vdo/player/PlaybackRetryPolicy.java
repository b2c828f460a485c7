/*
 * Decides retries and fallbacks for media loads: six minimum retries for data type 7 and three for
 * the rest, a location fallback excluded for five minutes before a track fallback excluded for one
 * minute, and retry delays that grow per attempt except for errors that repeating cannot fix.
 */
package vdo.player;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.DataSourceException;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaybackRetryPolicy implements LoadErrorHandlingPolicy {
    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return dataType == 7 ? 6 : 3;
    }

    @Override
    public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions options,
            LoadErrorHandlingPolicy.LoadErrorInfo errorInfo) {
        // 300000 ms is five minutes; a track fallback (60000 ms, one minute) is used only when no
        // location fallback exists.
        if (options.isFallbackAvailable(1)) {
            return new LoadErrorHandlingPolicy.FallbackSelection(1, 300000L);
        }
        if (options.isFallbackAvailable(2)) {
            return new LoadErrorHandlingPolicy.FallbackSelection(2, 60000L);
        }
        // Null means no fallback is chosen.
        return null;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo errorInfo) {
        IOException exception = errorInfo.exception;
        // errors that a retry cannot fix are not retried; otherwise the delay grows by a second per attempt, up to 5s
        return !(exception instanceof ParserException) && !(exception instanceof FileNotFoundException)
                && !(exception instanceof HttpDataSource.CleartextNotPermittedException)
                && !(exception instanceof Loader.UnexpectedLoaderException)
                && !DataSourceException.isCausedByPositionOutOfRange(exception)
                ? Math.min((errorInfo.errorCount - 1) * 1000, 5000) : -9223372036854775807L;
    }
}
