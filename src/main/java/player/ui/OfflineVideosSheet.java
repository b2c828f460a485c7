package player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.download.DownloadStatus;
import app.download.MediaDownloadManager;

/**
 * Lists the videos saved offline, other than the one playing (argument
 * {@code current_playing_media_id}); a tap on one removes it from the device.
 */
public class OfflineVideosSheet extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments nothing is excluded, since equals(null) is false for every item.
        String current = getArguments() != null ? getArguments().getString("current_playing_media_id") : null;
        ArrayAdapter<String> titles = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        // Kept parallel to titles, so index i in both names the same download.
        List<String> mediaIds = new ArrayList<>();
        MediaDownloadManager manager = MediaDownloadManager.getInstance(requireContext());
        // Adding to the adapter refreshes the list, so results that arrive after the dialog shows
        // still appear.
        manager.getCompletedDownloads(new MediaDownloadManager.SelectionBuilder(), results -> {
            for (Object result : results) {
                DownloadStatus status = (DownloadStatus) result;
                if (!status.descriptor.descriptor.equals(current)) {
                    mediaIds.add(status.descriptor.descriptor);
                    titles.add(status.descriptor.title);
                }
            }
        });
        // A tap's position indexes mediaIds, whose order matches the titles.
        return new AlertDialog.Builder(requireContext())
                .setTitle("Offline videos")
                .setAdapter(titles, (dialog, which) -> manager.removeDownloads(mediaIds.get(which)))
                .setNegativeButton("Close", null)
                .create();
    }
}
