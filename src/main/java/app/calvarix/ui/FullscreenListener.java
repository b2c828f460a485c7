package app.calvarix.ui;

import listener.FullscreenActionListener;

/** The app's listener for the player screen entering and leaving fullscreen. */
public interface FullscreenListener extends FullscreenActionListener {
}
