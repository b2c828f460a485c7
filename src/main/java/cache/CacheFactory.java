package cache;

import android.content.Context;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Data sources for the scrubbing preview, reading through a cache in the given folder. */
public final class CacheFactory {
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, evicted least recently used first.
     */
    private static final long MAX_BYTES = 50L * 1024 * 1024;
    /** A folder holds one SimpleCache for the life of the process. */
    private static final Map<File, SimpleCache> caches = new HashMap<>();

    private CacheFactory() {}

    /**
     * Synchronized because SimpleCache allows one instance per folder; a second instance on the
     * same folder throws.
     */
    public static synchronized DataSource.Factory create(Context context, File folder) {
        // The map is keyed by this preview subfolder, not by the folder passed in.
        File dir = new File(folder, "preview");
        SimpleCache cache = caches.get(dir);
        if (cache == null) {
            cache = new SimpleCache(dir, new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(context));
            caches.put(dir, cache);
        }
        return new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(new DefaultHttpDataSource.Factory());
    }
}
