/*
 * Holds one resource id, dialogStyle, as a mutable static int.
 */
package cast.framework;

public abstract class ThemeIds {
    public static int dialogStyle = 2130968795;
}
