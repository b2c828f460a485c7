/*
 * Extracts two signed numbers written back to back in a string.
 */
package media.avc;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FloatPairParser {
    private final Pattern pattern = Pattern.compile("([+\\-][0-9.]+)([+\\-][0-9.]+)");

    /**
     * Both numbers need an explicit sign and may appear anywhere in the text: "+37.77-122.41/"
     * gives [37.77, -122.41]. A null string, no match, or a malformed number such as "+1.2.3-4"
     * gives null.
     */
    public float[] parseFloatPair(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = this.pattern.matcher(str);
        if (!matcher.find() || matcher.groupCount() != 2) {
            return null;
        }
        String group1 = matcher.group(1);
        String group2 = matcher.group(2);
        try {
            return new float[]{Float.parseFloat(group1), Float.parseFloat(group2)};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
