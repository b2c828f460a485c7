package vdo.player;

/** Told when a media controller sends the session's Stop command, before the player stops. */
public interface StopCommandListener {
    /**
     * PlayerManager supplies one as a method reference to its monitor.
     */
    void onStopCommand();
}
