/*
 * Implements TimeAdjuster by returning each time unchanged, whatever the media type.
 */
package timing;

import app.media.MediaType;

/**
 * Default identity time adjuster.
 */
public class IdentityTimeAdjuster implements TimeAdjuster {
  @Override
  public long adjust(MediaType type, long timeMs) {
    return timeMs;
  }
}
