package app.offline.db;

import android.content.Context;

import app.model.MediaTrack2;

import download.DownloadUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dash.Logger;

import n4.c0_2;
import n4.g1_2;
import n4.w_2;
import n4.z0_2;

import vdo.player.util.PlayerUtils;

/**
 * Extracts track information from the media
 *
 **/
public class ManifestFetcher implements j5.l_2.a_2 {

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
        j5.l_2.m(context, new c0_2.c_2().n(mediaUrl).a(), DownloadUtil.getDownloadIndex(context), DownloadUtil.getHttpDataSourceFactory())
                .B(this);
    }

    @Override
    public void b(j5.l_2 helper) {
        List<MediaTrack2> list = new ArrayList<>();
        Iterator iterator = helper.s(0).b().i_5();
        // Counts every group, even ones whose tracks are all skipped, so indices stay aligned with
        // the helper's groups.
        int trackGroupIdx = 0;
        while (iterator.hasNext()) {
            g1_2.a_2 group = (g1_2.a_2) iterator.next();
            z0_2 trackGroup = group.c();
            int type = group.e();
            String trackGroupId = trackGroup.b;
            for (int trackIdx = 0; trackIdx < trackGroup.a; ++trackIdx) {
                w_2 f = trackGroup.c(trackIdx);
                // Formats of type 3 with null b and formats of type 2 with non-positive i are
                // skipped.
                if (type == 3 && f.b == null)
                    continue;
                if (type == 2 && f.i <= 0)
                    continue;
                MediaTrack2 mediaTrack = Logger.createTrackInfo(trackGroupIdx, trackGroupId, trackIdx, type, f);
                // Type 2 formats the device cannot decode are dropped after the track info is
                // built.
                if (type == 2 && !PlayerUtils.INSTANCE.canDecodeFormat(context, f)) continue;
                list.add(mediaTrack);
            }
            ++trackGroupIdx;
        }
        // An empty list is still reported as success with a zero-length array, not as an error.
        FetchStatus status = new FetchStatus(list.toArray(new MediaTrack2[0]));
        callback.onTracksExtracted(downloadId, status);
    }

    @Override
    public void c(j5.l_2 helper, IOException e) {
        // The live-content case only changes the log text. The callback gets the exception either
        // way.
        boolean liveContentUnsupported = e instanceof j5.l_2.d_2;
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
