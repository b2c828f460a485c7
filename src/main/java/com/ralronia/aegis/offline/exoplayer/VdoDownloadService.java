/*
 * A media3 DownloadService. The constructor decides once per instance whether to use a foreground
 * notification, based on whether the app process is in the foreground. getDownloadManager takes
 * the shared manager from DownloadUtil and attaches a listener that posts completion and failure
 * notifications. getForegroundNotification turns the current downloads into DownloadStatus values
 * for a progress notification, and getScheduler returns a PlatformScheduler on API 21 and above.
 */
package com.ralronia.aegis.offline.exoplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;

import androidx.media3.common.util.NotificationUtil;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;

import download.DownloadUtil;

import app.download.DownloadStatus;

import notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import app.crash.StringIds;

public class VdoDownloadService extends DownloadService {

    /**
     * getMyMemoryState fills in the importance of the calling process, so this is true only when
     * this process ranks as foreground.
     */
    private static boolean isAppForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * Foreground notification id 1 makes the service run in the foreground; 0 means no foreground
     * notification. The progress notification refreshes every 1000 ms, and description resource 0
     * means the channel has no description.
     */
    public VdoDownloadService() {
        super(isAppForeground() ? 1 : 0, 1000, "download_channel",
                StringIds.downloadChannelName, 0);
    }

    @Override
    protected PlatformScheduler getScheduler() {
        if (Util.SDK_INT >= 21) {
            // Job id 1 identifies the scheduler's job, which resumes downloads when their
            // requirements are met.
            return new PlatformScheduler(this, 1);
        } else {
            return null;
        }
    }

    @Override
    protected DownloadManager getDownloadManager() {
        // Each call registers a new listener on the returned manager; listener ids start at 2, so
        // they never reuse foreground notification id 1.
        DownloadManager downloadManager = DownloadUtil.getDownloadManager(this);
        NotificationHelper notificationHelper = DownloadUtil.getNotificationHelper(this);
        downloadManager.addListener(new DownloadNotificationListener(this, notificationHelper, 2));
        return downloadManager;
    }

    /**
     * Every current download is converted, in order, into a DownloadStatus, and the helper builds
     * a single progress notification from the list.
     */
    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        List<DownloadStatus> downloadStatuses = new ArrayList<>();
        for (Download download : downloads) {
            downloadStatuses.add(DownloadStatus.fromDownloadInfo(download));
        }

        return DownloadUtil.getNotificationHelper(this)
                .buildProgressNotification(this, downloadStatuses);
    }

    private static final class DownloadNotificationListener implements
            DownloadManager.Listener {

        private final Context context;
        private final NotificationHelper notificationHelper;

        /**
         * Incremented after each post, so each completed or failed download gets its own
         * notification instead of replacing the previous one.
         */
        private int notificationId;

        public DownloadNotificationListener(Context context, NotificationHelper notificationHelper, int notificationIdStart) {
            // The application context is kept, so the listener does not hold on to the service
            // itself.
            this.context = context.getApplicationContext();
            this.notificationHelper = notificationHelper;
            this.notificationId = notificationIdStart;
        }

        @Override
        public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
            DownloadStatus downloadStatus = DownloadStatus.fromDownloadInfo(download);
            Notification notification;
            // Only completed and failed downloads post a notification; every other state change is
            // ignored.
            if (download.state == Download.STATE_COMPLETED) {
                notification = notificationHelper.buildCompletedNotification(context, downloadStatus);
            } else if (download.state == Download.STATE_FAILED) {
                notification = notificationHelper.buildFailedNotification(context, downloadStatus);
            } else {
                return;
            }
            // Post-increment means the first notification uses the starting id (2 here), the next
            // uses 3, and so on.
            NotificationUtil.setNotification(context, notificationId++, notification);

        }
    }


}
