/*
 * A SharedHolder that also hands out a MediaBuffer through buffer().
 */
package media.render;

import holder.SharedHolder;
import media.MediaBuffer;

public interface BufferSource extends SharedHolder {
    MediaBuffer buffer();
}
