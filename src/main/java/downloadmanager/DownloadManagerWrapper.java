/*
 * Process-wide singleton that forwards enqueue, pause, resume, remove, listener and query calls to
 * the MediaDownloadManager obtained from the first context it is given. It also implements
 * DownloadListener, but each of those callbacks is empty.
 */
package downloadmanager;

import android.content.Context;

import app.download.DownloadOptions;
import app.download.DownloadStatus;
import app.download.MediaDownloadManager;
import app.download.MediaDownloadManager.DownloadListener;
import app.download.MediaDownloadManager.ResultCallback;
import app.download.MediaDownloadManager.SelectionBuilder;

public class DownloadManagerWrapper implements DownloadListener {

    private MediaDownloadManager downloadManager;

    /**
     * Private, so instances come only from getInstance.
     */
    private DownloadManagerWrapper(Context context) {
        downloadManager = MediaDownloadManager.getInstance(context);
    }

    private static DownloadManagerWrapper instance;
    /**
     * Lazily creates the instance on the first call; later calls return that instance and ignore
     * their context.
     */
    public static DownloadManagerWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManagerWrapper(context);
        }
        return instance;
    }
    public void addListener(DownloadListener listener) {
        downloadManager.addListener(listener);
    }

    public void enqueueRequest(DownloadOptions options) {
        downloadManager.startDownload(options);
    }

    public void getAllDownloads(SelectionBuilder selectionBuilder, ResultCallback callback) {
        downloadManager.getAllDownloads(selectionBuilder, callback);
    }

    /**
     * Varargs, so one call can remove several videos by id.
     */
    public void removeDownloads(String... videoIds) {
        downloadManager.removeDownloads(videoIds);
    }

    public void removeListener(DownloadListener listener) {
        downloadManager.removeListener(listener);
    }

    public void pauseDownload(String videoId) {
        downloadManager.pauseDownload(videoId);
    }

    /**
     * Events reach observers registered via addListener; these bodies do nothing.
     */
    @Override
    public void onUpdate(String videoId, DownloadStatus download) {

    }

    @Override
    public void onRemove(String videoId) {

    }

    @Override
    public void onFailure(String videoId, DownloadStatus download) {

    }

    @Override
    public void onStart(String videoId, DownloadStatus download) {

    }

    @Override
    public void onComplete(String videoId, DownloadStatus download) {

    }

    public void resumeDownload(String videoId) {
        downloadManager.resumeDownload(videoId);
    }
}
