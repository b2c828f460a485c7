/*
 * Lazily builds and shares the Media3 download and playback setup for the whole process. It keeps
 * one database provider, a never-evicting cache in offlineVdos/exoplayer that the singleton
 * DownloadManager writes to, a 200 MiB least-recently-used cache in offlineVdos/cache, and an
 * optional never-evicting cache for one other download folder. getDataSourceFactory chains these
 * caches read-only, so playback looks in the secondary folder, then the default download folder,
 * then the LRU cache, before falling through to a fresh DataSourceFactoryProvider.Factory.
 * Download managers and the DownloadTracker share one HTTP factory, and its first creation
 * installs the default cookie handler. The lazy getters are static synchronized, so each shared
 * object is built once even with concurrent callers.
 */
package download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.CacheDataSink;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import app.model.Caption;

import dash.Logger;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.RenderersFactory;

import notification.NotificationHelper;

import vdo.player.util.DataSourceFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class is abstract, so it is not instantiated directly and all
 * state lives in the static fields below.
 */
public abstract class DownloadUtil {

  /**
   * Sent as the User-Agent by the shared HTTP factory; it embeds the device's Android release,
   * read from Build.VERSION.RELEASE when the class loads.
   */
  private static final String userAgent = "CalvaRix/1.4.1 (Linux; Android " + Build.VERSION.RELEASE + ") " + "AndroidXMedia3/1.4.1";

  /**
   * Root folder, resolved once by getDownloadDirectory; every cache folder built here sits under
   * it.
   */
  private static File downloadDirectory;

  /**
   * Holds the never-evicting cache in the offlineVdos/exoplayer folder that getDefaultCache builds
   * and the singleton DownloadManager uses, not the LRU cache that getDownloadCache returns.
   */
  private static SimpleCache downloadCache;

  /**
   * DownloadTracker created together with the singleton DownloadManager in initDownloadManager;
   * getNotificationHelper needs it to be set first.
   */
  private static DownloadTracker downloadNotificationHelper;

  private static DatabaseProvider databaseProvider;

  private static DownloadManager downloadManager;

  /**
   * LRU-evicting cache in offlineVdos/cache, returned by getDownloadCache.
   */
  private static SimpleCache playerCache;

  /**
   * Never-evicting cache for the folder found by getSecondaryDownloadPath; stays null until
   * getDataSourceFactory finds such a folder.
   */
  private static SimpleCache secondaryCache;

  private static NotificationHelper notificationChannel;

  /**
   * One HTTP data source factory shared by every download manager and the tracker.
   */
  private static DataSourceFactoryProvider.Factory httpDataSourceFactory;

  /** Returns the lru cache */
  private static SimpleCache createLruCache(Context context, File cacheDir) {
    // Evicts the least recently used content once the folder grows past 200 * 1024 * 1024 =
    // 209,715,200 bytes (200 MiB).
    return new SimpleCache(cacheDir, new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024), getDatabaseProvider(context));
  }

  /** returns a cache that never evicts content */
  private static SimpleCache createCache(Context context, File file) {
    // The shared database provider stores the index of this cache and of every other cache built
    // here.
    return new SimpleCache(file, new NoOpCacheEvictor(), getDatabaseProvider(context));
  }

  /*
   * to create download manager using params,
   * using a json object that contains local storage folder path
   * */
  public static synchronized DownloadManager createDownloadManager(Context context, DownloadRequest downloadRequest) {
    File path;
    try {
      // The request's data bytes are read as UTF-8 JSON holding a localStorageFolder string; bad
      // JSON or a missing key throws JSONException, and the catch falls back to the default
      // folder.
      JSONObject obj = new JSONObject(new String(downloadRequest.data, StandardCharsets.UTF_8));
      String mPath = obj.getString("localStorageFolder");
      path = new File(mPath);
    } catch (JSONException e) {
      Logger.error("DownloadUtil", Log.getStackTraceString(e));
      path = new File(getDownloadDirectory(context), "exoplayer");
    }

    // The default folder's cache, and a folder the player already has open as its secondary
    // cache, are not opened a second time.
    SimpleCache dCache = path.equals(new File(getDownloadDirectory(context), "exoplayer")) ? getDefaultCache(context)
        : secondaryCache != null && SimpleCache.isCacheFolderLocked(path) ? secondaryCache : createCache(context, path);
    // Each call builds a new DownloadManager with its own pool of six threads and does not store
    // it, so the caller owns it, unlike the singleton from getDownloadManager.
    return new DownloadManager(context, getDatabaseProvider(context),
        dCache, DownloadUtil.getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
  }

  /*
   * to create dataSourceFactory using cache and
   * http data source factory
   *
   */
  public static synchronized DataSource.Factory getDataSourceFactory(
      Context context) {
    context = context.getApplicationContext();
    // Finding the path may scan the download index and create the singleton DownloadManager;
    // "none" means no other folder was found, so no secondary cache is made.
    String secondaryPath = getSecondaryDownloadPath(context);
    if (!secondaryPath.isEmpty() && !secondaryPath.contains("none")) {
      getSecondaryCache(context, secondaryPath);
    }

    SimpleCache cache = getDefaultCache(context);
    // This local variable shadows the static downloadCache field: here it is the LRU player cache,
    // while cache above is the default download cache that the field holds.
    SimpleCache downloadCache = getDownloadCache(context);

    // Innermost layer, which reads the LRU cache and otherwise goes upstream; a null write sink
    // makes the cache read-only, so reads through this chain add nothing to it.
    CacheDataSource.Factory downloadFactory = new CacheDataSource.Factory()
        .setCache(downloadCache)
        .setCacheWriteDataSinkFactory(null)
        .setUpstreamDataSourceFactory(new DataSourceFactoryProvider.Factory())
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

    // Wraps the layer above, so a read tries the default download cache before the LRU cache;
    // FLAG_IGNORE_CACHE_ON_ERROR makes a read skip a cache that returned an error.
    CacheDataSource.Factory factory = new CacheDataSource.Factory()
        .setCache(cache)
        .setCacheWriteDataSinkFactory(null)
        .setUpstreamDataSourceFactory(downloadFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

    // With a secondary cache, the lookup order is secondary folder, default download folder, LRU
    // cache, upstream; without one, the first step is left out.
    if (DownloadUtil.secondaryCache != null) {
      CacheDataSource.Factory secondaryFactory =
          new CacheDataSource
              .Factory()
              .setCache(DownloadUtil.secondaryCache)
              .setCacheWriteDataSinkFactory(null)
              .setUpstreamDataSourceFactory(factory)
              .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
      return secondaryFactory;
    } else {
      return factory;
    }
  }

  private static synchronized SimpleCache getSecondaryCache(Context context, String secondaryPath) {
    // Built once; later calls return the same cache even if secondaryPath differs.
    if (secondaryCache == null) {
      secondaryCache = createCache(context, new File(secondaryPath));
    }
    return secondaryCache;
  }

  /* finds and remembers a download folder other than the default one; "none" until there is one */
  private static String getSecondaryDownloadPath(Context ctx) {
    // A non-blank stored path is returned without touching the download index.
    SharedPreferences prefs = ctx.getSharedPreferences("vdo_download", Context.MODE_PRIVATE);
    String basePath = prefs.getString("secondaryDownloadPath", "");
    if (!basePath.trim().isEmpty()) {
      return basePath;
    }
    // Creates the singleton DownloadManager and tracker if they don't exist yet.
    DownloadManager downloadManager = getDownloadManager(ctx);
    int count = 0;
    String defaultPath = getDownloadDirectory(ctx).getAbsolutePath() + File.separator + "exoplayer";
    basePath = null;
    // The cursor is closed by try-with-resources; an IOException from the index leaves basePath
    // null, and the method returns "none".
    try (DownloadCursor downloads = downloadManager.getDownloadIndex().getDownloads()) {
      // count only grows on downloads in the default folder, so the scan ends after the sixth of
      // them (count goes from 0 to 6); entries whose data isn't valid JSON are skipped without
      // being counted.
      while (downloads.moveToNext() && count <= 5) {
        Download download = downloads.getDownload();
        try {
          JSONObject obj = new JSONObject(new String(download.request.data, StandardCharsets.UTF_8));
          String path = obj.getString("localStorageFolder");
          if (!path.equals(defaultPath)) {
            basePath = path;
            break;
          } else {

            ++count;
          }
        } catch (JSONException e) {
        }
      }
    } catch (IOException ignored) {
    }
    // "none" is not saved, so later calls scan the index again until a different folder turns up.
    if (basePath == null || basePath.isEmpty()) {
      return "none";
    }
    prefs.edit().putString("secondaryDownloadPath", basePath).apply();
    return basePath;
  }

  /**
   * Builds a {@link DefaultRenderersFactory} from the application context and returns its
   * configured result
   */
  public static RenderersFactory getDownloadIndex(Context context) {
    DefaultRenderersFactory downloadHelperBuilder = new DefaultRenderersFactory(context.getApplicationContext());
    // Extension renderer mode 0 is Media3's EXTENSION_RENDERER_MODE_OFF, so only built-in
    // renderers are used, and MediaCodec asynchronous queueing is forced off.
    return downloadHelperBuilder.forceDisableMediaCodecAsynchronousQueueing().setExtensionRendererMode(0);
  }

  /*
   * Function to return file download root folder
   * */
  public static synchronized File getDownloadDirectory(Context context) {
    if (downloadDirectory == null) {
      // getExternalFilesDir returns null when shared storage isn't available, and then
      // app-internal storage is used instead.
      File externalFilesDir = context.getExternalFilesDir(null);
      String path;
      path = externalFilesDir != null ? externalFilesDir.getPath() : context.getFilesDir().getPath();
      // Resolved only once, so a later change in storage availability doesn't move the root.
      downloadDirectory = new File(path + File.separator + "offlineVdos");
    }
    return downloadDirectory;
  }

  /* to parse captions from download request */
  public static List parseCaptions(DownloadRequest request) {
    // Fills Pair(caption_path, Caption) items from data shaped like
    // {"captions":[{"caption_path":..., "caption_info":{...}}]}.
    List captions = new ArrayList<>();
    // On any JSON error, the error is logged and the pairs parsed before it are returned, so the
    // list may be partial or empty.
    try {
      String reqData = new String(request.data, StandardCharsets.UTF_8);
      JSONObject objRoot = new JSONObject(reqData);
      JSONArray oldArray = objRoot.getJSONArray("captions");
      for (int i = 0; i < oldArray.length(); i++) {
        JSONObject captionRoot = oldArray.getJSONObject(i);
        String captionPath = captionRoot.getString("caption_path");
        JSONObject captionJson = captionRoot.getJSONObject("caption_info");
        Caption caption = Caption.Companion.fromJson(captionJson);
        captions.add(new Pair<>(captionPath, caption));
      }
    } catch (JSONException e) {
      Logger.error("DownloadUtil", Log.getStackTraceString(e));
    }
    return captions;
  }

  /* to parse caption paths from download request */
  public static List<String> parseCaptionPaths(DownloadRequest request) {
    // Same JSON walk as parseCaptions but keeps only caption_path; a bad entry ends the loop, and
    // the paths collected so far are returned.
    List<String> captions = new ArrayList<>();
    try {
      String reqData = new String(request.data, StandardCharsets.UTF_8);
      JSONObject objRoot = new JSONObject(reqData);
      JSONArray oldArray = objRoot.getJSONArray("captions");
      for (int i = 0; i < oldArray.length(); i++) {
        JSONObject captionRoot = oldArray.getJSONObject(i);
        String captionPath = captionRoot.getString("caption_path");
        captions.add(captionPath);
      }
    } catch (JSONException e) {
      Logger.error("DownloadUtil", Log.getStackTraceString(e));
    }
    return captions;
  }

  /*
   * Function to check and create download manager*/
  private static synchronized void initDownloadManager(Context context) {
    // Manager and tracker are created together, so whenever downloadManager is non-null the
    // tracker is set too.
    if (downloadManager == null) {
      // The singleton writes into the default never-evicting cache and uses a pool of six threads.
      downloadManager = new DownloadManager(context, getDatabaseProvider(context), getDefaultCache(context),
          DownloadUtil.getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
      downloadNotificationHelper = new DownloadTracker(context, DownloadUtil.getHttpDataSourceFactory(),
          downloadManager);
    }
  }

  /*
   * to get default cache folder
   * */
  private static synchronized SimpleCache getDefaultCache(Context context) {
    if (downloadCache == null) {
      File downloadContentDirectory;
      downloadContentDirectory = new File(getDownloadDirectory(context), "exoplayer");
      downloadCache = createCache(context, downloadContentDirectory);
    }
    return downloadCache;
  }

  /*
   * to get Notification helper
   * */
  public static synchronized NotificationHelper getNotificationHelper(
      Context context) {
    if (notificationChannel == null) {
      // Precondition: the tracker must already exist, created by getDownloadManager or
      // getDownloadNotificationHelper; otherwise this line throws NullPointerException.
      Class clazz = DownloadUtil.downloadNotificationHelper.getServiceClass();
      if (clazz != null) {
        try {
          // The class the tracker reports needs a public (Context, String) constructor; any
          // reflection failure is logged, and the plain NotificationHelper below is used instead.
          notificationChannel =
              (NotificationHelper)
                  clazz
                      .getConstructor(Context.class, String.class)
                      .newInstance(context, "download_channel");
        } catch (InvocationTargetException
                 | NoSuchMethodException
                 | IllegalAccessException
                 | InstantiationException e) {
          Logger.error("DownloadUtil", Log.getStackTraceString(e));
        }
      }
      // Also reached when the tracker reports no class.
      if (notificationChannel == null) {
        notificationChannel =
            new NotificationHelper(context, "download_channel");
      }
    }
    return notificationChannel;
  }

  /*
   * to get download notification helper object
   * */
  public static synchronized DownloadTracker getDownloadNotificationHelper(
      Context context) {
    // Creates the manager and tracker on the first call, so a normal return is never null.
    initDownloadManager(context);
    return downloadNotificationHelper;
  }

  /*
   * To get CacheDataSource Factory
   * */
  public static synchronized CacheDataSource.Factory getCacheDataSourceFactory(Context context) {

    // Reads and writes go to the 200 MiB LRU cache, not to the download cache.
    SimpleCache cache = getDownloadCache(context.getApplicationContext());

    return new CacheDataSource.Factory()
        .setCache(cache)
        .setCacheWriteDataSinkFactory(new CacheDataSink.Factory()
            .setCache(cache)
            .setBufferSize(20 * 1024))
        .setUpstreamDataSourceFactory(new DataSourceFactoryProvider.Factory())
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
  }

  /*
   * to get download cache folder
   * */
  public static synchronized SimpleCache getDownloadCache(Context context) {
    if (playerCache == null) {
      File cacheDirectory;

      // Sits next to the exoplayer download folder under the same root, as .../offlineVdos/cache
      // beside .../offlineVdos/exoplayer.
      cacheDirectory = new File(getDownloadDirectory(context), "cache");
      playerCache = createLruCache(context, cacheDirectory);
    }
    return playerCache;
  }

  /*
   * Function to create database provider, if not found
   * */
  private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
    if (databaseProvider == null) {
      // One provider serves every cache and download manager here, built with the context passed
      // on the first call.
      databaseProvider = new StandaloneDatabaseProvider(context);
    }
    return databaseProvider;
  }

  /**
   * Lazily created singleton shared with the tracker; unlike createDownloadManager, it always uses
   * the default download folder.
   */
  public static synchronized DownloadManager getDownloadManager(Context context) {
    initDownloadManager(context);
    return downloadManager;
  }


  /**
   * Installs a default cookie handler on first use.
   *
   * @return the shared {@link DataSourceFactoryProvider.Factory} with the player user agent.
   */
  public static synchronized DataSourceFactoryProvider.Factory getHttpDataSourceFactory() {
    if (httpDataSourceFactory == null) {

      // Runs only on first creation: it replaces the process-wide default cookie handler that
      // HttpURLConnection uses and accepts cookies only from the server a request went to.
      CookieManager cookieManager = new CookieManager();
      cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
      CookieHandler.setDefault(cookieManager);

      // Later calls return this same instance, so the user agent is set only once.
      httpDataSourceFactory = new DataSourceFactoryProvider.Factory()
          .setUserAgent(userAgent);
    }

    return httpDataSourceFactory;
  }
}
