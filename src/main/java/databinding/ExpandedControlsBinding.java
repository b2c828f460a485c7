package databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import sdk.R;

/** The cast expanded controls' layout, bound by hand. */
public final class ExpandedControlsBinding {
    private final ConstraintLayout root;
    public final TextView titleText;
    public final TextView subtitleText;
    public final ImageView backgroundImage;
    public final ImageButton seekButton;
    public final SeekBar seekBar;
    public final TextView durationText;
    public final TextView positionText;
    public final ImageButton forwardButton;
    public final ImageButton rewindButton;
    public final ImageButton playPauseButton;
    public final ImageButton chaptersButton;
    public final ImageButton searchButton;
    public final ImageButton captionsButton;
    public final Button speedButton;
    public final TextView deviceNameText;

    /**
     * Each view is looked up once, here. An id missing from the layout leaves its field null and
     * nothing fails until it is used.
     */
    private ExpandedControlsBinding(ConstraintLayout root) {
        this.root = root;
        titleText = root.findViewById(R.id.title_text);
        subtitleText = root.findViewById(R.id.subtitle_text);
        backgroundImage = root.findViewById(R.id.background_image);
        seekButton = root.findViewById(R.id.seek_button);
        seekBar = root.findViewById(R.id.seek_bar);
        durationText = root.findViewById(R.id.duration_text);
        positionText = root.findViewById(R.id.position_text);
        forwardButton = root.findViewById(R.id.forward_button);
        rewindButton = root.findViewById(R.id.rewind_button);
        playPauseButton = root.findViewById(R.id.play_pause_button);
        chaptersButton = root.findViewById(R.id.chapters_button);
        searchButton = root.findViewById(R.id.search_button);
        captionsButton = root.findViewById(R.id.captions_button);
        speedButton = root.findViewById(R.id.speed_button);
        deviceNameText = root.findViewById(R.id.device_name_text);
    }

    public static ExpandedControlsBinding inflate(LayoutInflater inflater) {
        // Inflated with no parent, so the root's layout params take effect only once a caller
        // attaches it. A root that is not a ConstraintLayout fails this cast.
        return new ExpandedControlsBinding((ConstraintLayout) inflater.inflate(R.layout.expanded_controls, null, false));
    }

    /**
     * Attaching and detaching this view is up to the caller.
     */
    public ConstraintLayout getRoot() {
        return root;
    }
}
