package app.calvarix.ui;

import androidx.fragment.app.Fragment;

import com.ralronia.aegis.ui.view.internal.BaseCalvaRixControlView;

/** The player screen's picture-in-picture requests, for the fragment that shows the player. */
public class PipRequestHandler implements BaseCalvaRixControlView.PipRequestListener {
    /**
     * The fragment that shows the player, held for the handler's whole life.
     */
    private final Fragment fragment;

    public PipRequestHandler(Fragment fragment) {
        this.fragment = fragment;
    }
}
