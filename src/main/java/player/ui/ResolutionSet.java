package player.ui;

import java.util.Arrays;
import java.util.List;

import sdk.R;

/** The resolutions a viewer can name in a feedback report, as string resources. */
public final class ResolutionSet {
    private ResolutionSet() {}

    /**
     * A fixed-size list in rising resolution: set and get work, but add and remove throw.
     */
    public static final List<Integer> values = Arrays.asList(
            R.string.resolution_240p,
            R.string.resolution_360p,
            R.string.resolution_480p,
            R.string.resolution_720p,
            R.string.resolution_1080p);
}
