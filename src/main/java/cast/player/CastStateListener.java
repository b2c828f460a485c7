package cast.player;

/** Told when a Cast session's media client comes and goes. */
public interface CastStateListener {
    /**
     * No session or client is passed; listeners must look it up themselves.
     */
    void onSessionAvailable();

    void onSessionUnavailable();
}
