package ids;

/** The frame of material's bottom sheet dialog. */
public final class SheetIds {
    /**
     * The field is not final, so a caller may replace the library's id.
     */
    public static int bottomSheet = com.google.android.material.R.id.design_bottom_sheet;
}
