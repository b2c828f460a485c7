package app.crash;

import sdk.R;

/** The player UI fragment's XML attributes: showControls at startFlag, controlsAllowed at spareCounter. */
public abstract class StyleableAttrs {

    public static int[] playerUiFragmentAttrs = R.styleable.CalvaRixUIFragment;
    public static int startFlag = R.styleable.CalvaRixUIFragment_showControls;
    public static int spareCounter = R.styleable.CalvaRixUIFragment_controlsAllowed;
}
