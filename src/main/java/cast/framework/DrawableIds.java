/*
 * Holds fourteen drawable resource ids as mutable static ints.
 */
package cast.framework;

public abstract class DrawableIds {
    public static int iconA = 2131230890;
    public static int iconB = 2131230891;
    public static int iconC = 2131230892;
    public static int iconD = 2131230893;
    /**
     * The values are not contiguous: iconE is two above iconD, and iconN lies far from the rest,
     * so ids cannot be computed as offsets from iconA.
     */
    public static int iconE = 2131230895;
    public static int iconF = 2131230896;
    public static int iconG = 2131230897;
    public static int iconH = 2131230898;
    public static int iconI = 2131230899;
    public static int iconJ = 2131230900;
    public static int iconK = 2131230901;
    public static int iconL = 2131230902;
    public static int iconM = 2131230903;
    public static int iconN = 2131231525;
}
