/*
 * Reads the H.264 profile_idc from the absolute first byte of a buffer, such as the SPS slice from
 * AvcSpsExtractor, and names it.
 */
package media.avc;

import java.nio.ByteBuffer;

public abstract class AvcProfiles {
    public static byte getProfileIdc(ByteBuffer buffer) {
        return buffer.get(0);
    }

    public static String describeProfile(byte res) {
        // The byte is signed, so 144 prints as "Unknown Profile (-112)".
        return res != 66 ? res != 77 ? res != 88 ? res != 100 ? "Unknown Profile (" + ((int) res) + ")" : "High Profile" : "Extended Profile" : "Main Profile" : "Baseline Profile";
    }
}
