package player.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.download.DownloadRequestBase;
import app.download.OfflineDownloader;
import app.model.MediaTrack2;
import app.model.PlayerError;

/**
 * Fetches a video's download options (by otp and playbackInfo, or else by token and videoId) and
 * lets the viewer pick the tracks to save offline; the pick goes to the listener, queued.
 */
public class TrackSelectorDialog extends DialogFragment {
    public interface TrackSelectionListener {
        void onTracksSelected(DownloadRequestBase downloadRequest, int[] selectedTrackIndices, boolean startNow);
    }

    private final String otp;
    private final String playbackInfo;
    private final String customPlayerId;
    private final TrackSelectionListener listener;
    private final String token;
    private final String videoId;
    private DownloadRequestBase request;
    private ArrayAdapter<String> adapter;
    private ListView trackList;

    public TrackSelectorDialog(String otp, String playbackInfo, String customPlayerId,
            TrackSelectionListener listener, String token, String videoId) {
        this.otp = otp;
        this.playbackInfo = playbackInfo;
        this.customPlayerId = customPlayerId;
        this.listener = listener;
        this.token = token;
        this.videoId = videoId;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Multiple-choice rows let the viewer check several tracks.
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        trackList = new ListView(requireContext());
        trackList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        trackList.setAdapter(adapter);
        OfflineDownloader.Listener optionsListener = new OfflineDownloader.Listener() {
            @Override
            public void onSuccess(DownloadRequestBase downloadRequest) {
                // Kept for onSave; until it arrives, Save sends nothing.
                request = downloadRequest;
                List<String> labels = new ArrayList<>();
                for (MediaTrack2 track : downloadRequest.tracks) {
                    // Labels follow the order of downloadRequest.tracks, so a list position is a
                    // track index. Bitrate is integer-divided: 2500000 gives 2500 kbps.
                    labels.add(track.type == MediaTrack2.TRACK_TYPE_VIDEO
                            ? "Video " + track.width + "x" + track.height + ", " + track.bitrate / 1000 + " kbps"
                            : "Audio " + track.bitrate / 1000 + " kbps");
                }
                adapter.addAll(labels);
            }

            @Override
            public void onError(PlayerError error) {
                // Allows state loss because the error may arrive after the state has been saved.
                dismissAllowingStateLoss();
            }
        };
        OfflineDownloader downloader = new OfflineDownloader(requireContext());
        // A non-null playbackInfo takes precedence; otherwise token and videoId are used.
        if (playbackInfo != null) {
            downloader.startWithPlaybackInfo(otp, playbackInfo, customPlayerId, optionsListener);
        } else {
            downloader.startWithVideoId(token, videoId, customPlayerId, optionsListener);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle("Save offline")
                .setView(trackList)
                .setPositiveButton("Save", (dialog, which) -> onSave())
                .setNegativeButton("Cancel", null)
                .create();
    }

    private void onSave() {
        // Positions that were never checked read as false.
        SparseBooleanArray checked = trackList.getCheckedItemPositions();
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (checked.get(i)) {
                picked.add(i);
            }
        }
        // Nothing is sent before the options load or when no track is picked.
        if (request == null || picked.isEmpty()) {
            return;
        }
        int[] indices = new int[picked.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = picked.get(i);
        }
        // false means the download is queued rather than started at once.
        listener.onTracksSelected(request, indices, false);
    }
}
