package listener;

/** Asked to enter or leave fullscreen; returns whether it did. */
public interface FullscreenActionListener {
    /**
     * A false return means the request was not carried out.
     */
    boolean onFullscreenAction(boolean fullscreen);
}
