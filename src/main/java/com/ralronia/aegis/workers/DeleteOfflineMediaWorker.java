/*
 * Background job that removes the downloads of one media item, named by the "media_id" input, and
 * then its pending-deletion entry. When the database says the item cannot be deleted yet, it
 * returns retry so WorkManager runs it again later.
 */
package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.offline.db.DbAdapter;

import app.download.MediaDownloadManager;

public class DeleteOfflineMediaWorker extends Worker {

    private final String mediaId;

    @NonNull
    @Override
    public Result doWork() {

        DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
        MediaDownloadManager downloadManager = MediaDownloadManager.getInstance(getApplicationContext());

        if(dbAdapter.canDelete(mediaId)) {

            downloadManager.removeDownloads(mediaId);
            dbAdapter.deleteDeletionEntry(mediaId);

            return Result.success();

        } else {

            return Result.retry();

        }

    }

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // The id is read once at construction; it is null if the input has no "media_id".
        this.mediaId = workerParams.getInputData().getString("media_id");

    }
}
