package app.crash;

import sdk.R;

/** The player UI fragment's XML attributes. */
public abstract class StyleableAttrs {

    /**
     * The index constants below point into this array when reading the obtained attributes.
     */
    public static int[] playerUiFragmentAttrs = R.styleable.CalvaRixUIFragment;
    public static int showControls = R.styleable.CalvaRixUIFragment_showControls;
    public static int controlsAllowed = R.styleable.CalvaRixUIFragment_controlsAllowed;
}
