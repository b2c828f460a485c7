/*
 * Supplies one literal style id and two fields that both read R.style.BottomSheetDialogTheme.
 */
package app.crash;

import sdk.R;

public abstract class StyleIds {

    public static int styleA = 2131951998;

    public static int bottomSheetDialogTheme = R.style.BottomSheetDialogTheme;
    public static int bottomSheetTheme = R.style.BottomSheetDialogTheme;
}
