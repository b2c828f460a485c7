/*
 * A SharedHolder that is told the new MediaFormat when output changes.
 */
package media.render;

import android.media.MediaFormat;
import holder.SharedHolder;

public interface OutputFormatListener extends SharedHolder {
    void onOutputFormatChanged(MediaFormat format);
}
