package res;

import sdk.R;

/** The animations the control view plays on a seek. */
public final class AnimIds {
    /**
     * Plain fields, so a caller may swap in other animations.
     */
    public static int seekForward = R.anim.seek_forward;
    public static int seekBackward = R.anim.seek_backward;
}
