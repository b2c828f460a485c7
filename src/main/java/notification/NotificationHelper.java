package notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.crash.DrawableIds;
import app.crash.StringIds;
import app.download.DownloadStatus;

import java.util.List;

/** Builds the download notifications on the SDK's download channel. */
public class NotificationHelper {
    private final String channelId;

    public NotificationHelper(Context context, String channelId) {
        this.channelId = channelId;
        // Creating a channel whose id already exists makes no second channel. Low importance means
        // no sound.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(context.getString(StringIds.downloadChannelName))
                        .build());
    }

    /** One ongoing notification for all current downloads, with their average progress. */
    public Notification buildProgressNotification(Context context, List<DownloadStatus> downloads) {
        // Integer average of the per-download percents: 40, 55 and 70 give 165 / 3 = 55.
        int percent = 0;
        for (DownloadStatus status : downloads) {
            percent += status.percent;
        }
        // Guards the division when the list is empty.
        percent = downloads.isEmpty() ? 0 : percent / downloads.size();
        // One download gives the singular "Downloading 1 video". With no downloads, the progress
        // bar is indeterminate.
        return builder(context, "Downloading " + downloads.size() + (downloads.size() == 1 ? " video" : " videos"))
                .setOngoing(true)
                .setProgress(100, percent, downloads.isEmpty())
                .build();
    }

    public Notification buildCompletedNotification(Context context, DownloadStatus status) {
        return builder(context, "Download complete").setContentText(status.descriptor.title).build();
    }

    public Notification buildFailedNotification(Context context, DownloadStatus status) {
        return builder(context, "Download failed").setContentText(status.descriptor.title).build();
    }

    /**
     * Every download notification shares this channel and small icon.
     */
    private NotificationCompat.Builder builder(Context context, String title) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(DrawableIds.icSaveOffline)
                .setContentTitle(title);
    }
}
