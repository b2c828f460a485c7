package app.offline.db;

import android.content.Context;

import app.model.MediaTrack2;

import download.DownloadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dash.Logger;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.offline.DownloadHelper;

import vdo.player.util.PlayerUtils;

/**
 * Extracts track information from the media
 *
 **/
public class ManifestFetcher implements DownloadHelper.Callback {

    /**
     * callback when on download complete or error
     */
    private FetchCallback callback;
    private String downloadId;
    private Context context;

    /**
     * generate a download helper instance to extract track information.
     * @param context interacts to {@link DownloadUtil} and the download helper
     * @param mediaUrl media url which need to extract track ID
     * @param callback tracks available from this callback or error details
     */
    public void startExtraction(Context context, String mediaUrl, FetchCallback callback) {
        // These are stored before extraction starts because both callbacks read them. The media
        // URL doubles as the download id.
        this.callback = callback;
        this.downloadId = mediaUrl;
        this.context = context;
        DownloadHelper.forMediaItem(context, new MediaItem.Builder().setUri(mediaUrl).build(), DownloadUtil.getDownloadIndex(context), DownloadUtil.getHttpDataSourceFactory())
                .prepare(this);
    }

    @Override
    public void onPrepared(DownloadHelper helper) {
        List<MediaTrack2> list = new ArrayList<>();
        Iterator iterator = helper.getTracks(0).getGroups().iterator();
        // Counts every group, even ones whose tracks are all skipped, so indices stay aligned with
        // the helper's groups.
        int trackGroupIdx = 0;
        while (iterator.hasNext()) {
            Tracks.Group group = (Tracks.Group) iterator.next();
            TrackGroup trackGroup = group.getMediaTrackGroup();
            int type = group.getType();
            String trackGroupId = trackGroup.id;
            for (int trackIdx = 0; trackIdx < trackGroup.length; ++trackIdx) {
                Format f = trackGroup.getFormat(trackIdx);
                // Text formats without a label and video formats without a bitrate are skipped.
                if (type == C.TRACK_TYPE_TEXT && f.label == null)
                    continue;
                if (type == C.TRACK_TYPE_VIDEO && f.bitrate <= 0)
                    continue;
                MediaTrack2 mediaTrack = Logger.createTrackInfo(trackGroupIdx, trackGroupId, trackIdx, type, f);
                // Video formats the device cannot decode are dropped after the track info is
                // built.
                if (type == C.TRACK_TYPE_VIDEO && !PlayerUtils.INSTANCE.canDecodeFormat(context, f)) continue;
                list.add(mediaTrack);
            }
            ++trackGroupIdx;
        }
        // An empty list is still reported as success with a zero-length array, not as an error.
        FetchStatus status = new FetchStatus(list.toArray(new MediaTrack2[0]));
        callback.onTracksExtracted(downloadId, status);
    }

    @Override
    public void onPrepareError(DownloadHelper helper, IOException e) {
        // The live-content case only changes the log text. The callback gets the exception either
        // way.
        boolean liveContentUnsupported = e instanceof DownloadHelper.LiveContentUnsupportedException;
        Logger.log("VdoTrackExtractor", liveContentUnsupported ? "Downloading live content unsupported" : "Failed to start download");
        callback.onError(e);
    }

    /**
     * callback to receive or transmit track information
     */
    interface FetchCallback {
        /**
         * callback on track extracted
         * @param downloadId the url of the media which need to be extracted
         * @param downloadStatus track information
         */
        void onTracksExtracted(String downloadId, FetchStatus downloadStatus);

        /**
         * callback on download error
         * @param e details about the download error
         */
        void onError(IOException e);
    }

}
