package timing;

import app.media.MediaType;

/**
 * Maps a time value for the given media type.
 */
public interface TimeAdjuster {

  /**
   * Takes and returns a time in milliseconds; the identity implementation returns it unchanged.
   */
  long adjust(MediaType type, long currentTimeMs);

}
