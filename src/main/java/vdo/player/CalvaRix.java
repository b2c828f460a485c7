package vdo.player;

import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.text.TextOutput;

import com.ralronia.aegis.player.CalvaRixPlayer;

import java.lang.ref.WeakReference;

import app.model.MediaTrack2;
import app.model.PlayerOption;
import app.playback.VdoInitParams;
import watermark.Watermark;

/**
 * A player for one stream tech, driven by {@link PlayerDelegate}: the public player calls, plus
 * loading prepared params and the view-side listeners.
 */
public interface CalvaRix extends CalvaRixPlayer {

    void onLoadRequested(PlaybackParams params);

    void destroy();

    /**
     * These setters take weak references, so the caller must hold its own strong reference or
     * callbacks stop once the listener is collected.
     */
    void setVideoSizeListener(WeakReference<VideoSizeListener> weakReference);

    void setCueListener(WeakReference<TextOutput> weakReference);

    void setMetadataListener(WeakReference<MetadataListener> weakReference);

    interface MetadataListener {
        void onMetadata(Watermark[] entries);
    }

    interface VideoSizeListener {
        /**
         * pixelWidthHeightRatio is the shape of one pixel. For example, 720x576 at 1.4222 is shown
         * as about 1024x576.
         */
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
    }

    interface Callback {
        void onOptionReady(PlayerOption playerOption);
    }

    /** What {@link LoadSpecPreparer} resolved for one playback. */
    final class PlaybackParams {
        public final VdoInitParams initParams;
        public final String metaJson;
        public final int startPosition;
        public final String captionLanguage;
        /**
         * The field is final but the array is not copied, so its elements can still be changed by
         * whoever passed it.
         */
        public final MediaTrack2[] selectedTracks;
        public final String encodedMetadata;
        public final String extJson;
        /**
         * DashPlayer rebuilds an offline item from this download only when it is non-null.
         */
        public final Download cacheEntry;
        public final PlaybackState mode;
        public final float speed;
        public final boolean playWhenReady;
        public final boolean prepared;
        public final String playerViewId;
        public final String integrityCloudId;
        public final boolean remote;
        /**
         * This is the only mutable field, so repeat mode can change after construction while
         * everything else stays fixed.
         */
        public int repeatMode;

        /**
         * Package-private, so only code in vdo.player can create one.
         */
        PlaybackParams(VdoInitParams initParams, String metaJson, int startPosition, String captionLanguage,
                       MediaTrack2[] selectedTracks, String encodedMetadata, String extJson, Download cacheEntry,
                       PlaybackState mode, float speed, boolean playWhenReady, boolean prepared,
                       String playerViewId, String integrityCloudId, boolean remote) {
            this.initParams = initParams;
            this.metaJson = metaJson;
            this.startPosition = startPosition;
            this.captionLanguage = captionLanguage;
            this.selectedTracks = selectedTracks;
            this.encodedMetadata = encodedMetadata;
            this.extJson = extJson;
            this.cacheEntry = cacheEntry;
            this.mode = mode;
            this.speed = speed;
            this.playWhenReady = playWhenReady;
            this.prepared = prepared;
            this.playerViewId = playerViewId;
            this.integrityCloudId = integrityCloudId;
            this.remote = remote;
        }
    }
}
