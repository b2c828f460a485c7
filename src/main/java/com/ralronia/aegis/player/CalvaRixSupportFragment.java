package com.ralronia.aegis.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** The fragment an app adds to show the player; its view is a {@link CalvaRixPlayerView}. */
public class CalvaRixSupportFragment extends Fragment {

    private CalvaRixPlayerView playerView;
    private PlayerProvider.InitializationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new CalvaRixPlayerView(requireContext());
        return playerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // This covers initialize being called before the view existed.
        if (listener != null) {
            playerView.initialize(listener);
        }
    }

    /** Hands the player to the listener, now if the view exists, else once it does. */
    public void initialize(PlayerProvider.InitializationListener listener) {
        // Only the latest listener is kept; an earlier one is replaced without notice.
        this.listener = listener;
        if (playerView != null) {
            playerView.initialize(listener);
        }
    }

    public void removeInitializationListener(PlayerProvider.InitializationListener listener) {
        // Only the current listener is cleared; passing any other one does nothing.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void setPlaybackSpeed(float speed) {
        // Ignored before a player exists; the speed is not kept for later.
        if (playerView != null && playerView.player != null) {
            playerView.player.setPlaybackSpeed(speed);
        }
    }

    public void setAspectRatio(float widthHeightRatio) {
        // Requires the view; a call before onCreateView throws.
        playerView.setAspectRatio(widthHeightRatio);
    }

    public void setResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public void setPlayerVisibility(int visibility) {
        // requireView throws before onCreateView and after the view is destroyed.
        requireView().setVisibility(visibility);
    }

    @Override
    public void onDestroy() {
        // Release follows the fragment's onDestroy, not the destruction of its view.
        super.onDestroy();
        if (playerView != null) {
            playerView.releasePlayer();
        }
    }
}
