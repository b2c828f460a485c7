package theme;

/** Theme attributes the control view reads. */
public final class ThemeAttrs {
    /**
     * This holds an attribute id, not a colour. It has to be resolved against a theme to get the
     * value.
     */
    public static int colorPrimary = androidx.appcompat.R.attr.colorPrimary;
}
