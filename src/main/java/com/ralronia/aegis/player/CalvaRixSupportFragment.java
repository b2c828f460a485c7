package com.ralronia.aegis.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** The fragment an app adds to show the player; its view is a {@link j_2}. */
public class CalvaRixSupportFragment extends Fragment {

    private j_2 playerView;
    private a_2.a_3 listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        playerView = new j_2(requireContext());
        return playerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (listener != null) {
            playerView.Q(listener);
        }
    }

    /** Hands the player to the listener, now if the view exists, else once it does. */
    public void D(a_2.a_3 listener) {
        this.listener = listener;
        if (playerView != null) {
            playerView.Q(listener);
        }
    }

    public void E(a_2.a_3 listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void G(float speed) {
        if (playerView != null && playerView.player != null) {
            playerView.player.i(speed);
        }
    }

    public void setAspectRatio(float widthHeightRatio) {
        playerView.setAspectRatio(widthHeightRatio);
    }

    public void setResizeMode(int resizeMode) {
        playerView.setResizeMode(resizeMode);
    }

    public void H(int visibility) {
        requireView().setVisibility(visibility);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            playerView.d0();
        }
    }
}
