/*
 * Pulls the H.264 sequence parameter set out of a MediaFormat's "csd-0" codec data and returns the
 * bytes after the start code and NAL header.
 */
package media.avc;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class AvcSpsExtractor {
    private static final byte[] shortStartCode = {0, 0, 1};
    private static final byte[] longStartCode = {0, 0, 0, 1};

    public static ByteBuffer extractSps(MediaFormat mediaFormat) {
        // The read-only view is copied into a new buffer, so the position of the MediaFormat's own
        // buffer is left unchanged.
        ByteBuffer csd0 = mediaFormat.getByteBuffer("csd-0").asReadOnlyBuffer();
        ByteBuffer buffer = ByteBuffer.allocate(csd0.limit()).order(csd0.order());
        buffer.put(csd0);
        ((Buffer) buffer).flip();
        skipStartCode(buffer);
        byte nalHeader = buffer.get();
        // 103, 39 and 71 are NAL headers of a sequence parameter set with different reference priorities
        if (nalHeader == 103 || nalHeader == 39 || nalHeader == 71) {
            // The slice starts at profile_idc, so AvcProfiles.getProfileIdc can read it at index
            // 0.
            return buffer.slice();
        }
        throw new IllegalStateException("Got non SPS NAL data.");
    }

    // Consumes the 3- or 4-byte start code at the buffer's position.
    private static void skipStartCode(ByteBuffer buffer) {
        byte[] shortCode = new byte[3];
        buffer.get(shortCode);
        if (Arrays.equals(shortCode, shortStartCode)) {
            return;
        }
        // e.g. for 00 00 00 01, the first three bytes 00 00 00 do not match 00 00 01, so a fourth
        // byte is read and all four are compared with 00 00 00 01.
        byte[] longCode = Arrays.copyOf(shortCode, 4);
        longCode[3] = buffer.get();
        if (!Arrays.equals(longCode, longStartCode)) {
            throw new IllegalStateException("AVC NAL start code not found in csd.");
        }
    }
}
