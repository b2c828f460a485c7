package media;

import java.nio.ByteBuffer;

/** A buffer of media data and the id of the codec buffer it came from. */
public class MediaBuffer {
    public final ByteBuffer buffer;
    /**
     * The index of the codec buffer this data belongs to.
     */
    public final int id;

    public MediaBuffer(ByteBuffer buffer, int id) {
        this.buffer = buffer;
        this.id = id;
    }
}
