/*
 * Mutable holder of three flags and an ID with no synchronization. isOffline, isStreaming and
 * usesOnlineLicense are computed from the flags on each call.
 */
package vdo.player;

/**
 * <p>
 *   Holds the current state of various types of activity performed by the player.
 * </p>
 */
public class PlaybackState {

  private boolean loading;
  private boolean paused;
  private boolean buffering;
  private String sessionId;

  /**
   * Returns whatever setSessionId last stored, or null if it was never called.
   */
  public String getMediaId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public void setLoading(boolean loading) {
    this.loading = loading;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public boolean isPaused() {
    return paused;
  }

  public void setBuffering(boolean buffering) {
    this.buffering = buffering;
  }

  /**
   * Examples: loading and not paused gives true; buffering while paused gives false; no flags set
   * gives false. isStreaming is always the opposite.
   */
  public boolean isOffline() {
    return (loading || buffering) && !paused;
  }

  public boolean isStreaming() {
    return !isOffline();
  }

  /**
   * Reads the buffering flag alone; loading and paused do not affect it.
   */
  public boolean usesOnlineLicense() {
    return buffering;
  }
}
