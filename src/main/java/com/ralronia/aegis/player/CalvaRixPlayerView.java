package com.ralronia.aegis.player;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.UUID;

import app.playback.PlaybackRequest;

import vdo.player.AspectRatioFrameLayout;
import vdo.player.PlayerDelegate;
import vdo.player.PlayerManager;
import vdo.player.VideoSurfaceLayout;

/** The player view, for apps that show the video without a fragment. */
public class CalvaRixPlayerView extends FrameLayout implements com.ralronia.aegis.player.PlayerProvider {

    /** Told when the item already on the host player has been prepared again. */
    public interface PrepareListener {
        void onPrepared();
    }

    /**
     * A new id for each view keys its player in PlayerManager, and releasePlayer frees it by the
     * same id.
     */
    private final String playerId = UUID.randomUUID().toString();
    private final VideoSurfaceLayout surfaceLayout;
    private final AspectRatioFrameLayout aspectRatioLayout;
    PlayerDelegate player;

    public CalvaRixPlayerView(Context context) {
        super(context);
        surfaceLayout = new VideoSurfaceLayout(context, null);
        aspectRatioLayout = new AspectRatioFrameLayout(context);
        // The surface fills the aspect frame, which is centred in this view and keeps the ratio.
        aspectRatioLayout.addView(surfaceLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(aspectRatioLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** The video's width to height, which the surface keeps within this view. */
    public void setAspectRatio(float widthHeightRatio) {
        aspectRatioLayout.setAspectRatio(widthHeightRatio);
    }

    /** How the surface fits this view: 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
    public void setResizeMode(int resizeMode) {
        aspectRatioLayout.setResizeMode(resizeMode);
    }

    private com.ralronia.aegis.player.PlayerProvider.InitializationListener listener;

    /** Creates the player on the first call and hands it to the listener. */
    public void initialize(com.ralronia.aegis.player.PlayerProvider.InitializationListener listener) {
        this.listener = listener;
        createPlayer();
        // Always reports wasRestored as false, even when the player already existed.
        listener.onInitializationSuccess(this, player, false);
    }

    private void createPlayer() {
        if (player == null) {
            player = new PlayerDelegate(getContext(), PlayerManager.getInstance(getContext(), playerId).getPlayer(),
                    surfaceLayout, new WeakReference<>(null), new WeakReference<>(null), new WeakReference<>(null), option -> { });
        }
    }

    /** What is playing and where, to restore it later with {@link #restorePlaybackState}; null with nothing loaded. */
    public PlaybackRequest getLastPlaybackState() {
        return player != null ? player.getPlaybackState() : null;
    }

    /** Loads a saved state again, on a new player if this one was released, from its position. */
    public void restorePlaybackState(PlaybackRequest state) {
        createPlayer();
        // Requires initialize to have set the listener first; otherwise this throws.
        listener.onInitializationSuccess(this, player, true);
        player.load(state.initParams.toBuilder().setStartQuality((int) state.timestamp).build());
    }

    /** Releases the player and its media resources. */
    public void releasePlayer() {
        if (player != null) {
            player.release();
            // Removed from the manager under the same id, so a later createPlayer asks
            // PlayerManager afresh.
            PlayerManager.release(getContext(), playerId);
            player = null;
        }
    }
}
