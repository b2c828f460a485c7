package player.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Touches on the player: a single tap toggles the controls; a double tap on the left half seeks
 * back and on the right half forward by {@link #SEEK_SECONDS}, showing the seek in the overlay
 * (the video surface is hidden behind it) until {@link #OVERLAY_MS} after the last double tap.
 */
public class TapToSeekListener implements View.OnTouchListener {
    public static final int SEEK_SECONDS = 10;
    static final long OVERLAY_MS = 700;

    public interface Callback {
        void onTap();

        void showVideoSurface();

        void hideVideoSurface();

        void onSeek(int seekValue);
    }

    private final View view;
    private final RelativeLayout overlay;
    private final TextView primaryText;
    private final TextView secondaryText;
    private final Callback callback;
    private final GestureDetector detector;
    private final Runnable hideOverlay = this::hideOverlay;

    public TapToSeekListener(Activity activity, View view, RelativeLayout overlay, TextView primaryText,
            TextView secondaryText, Callback callback) {
        this.view = view;
        this.overlay = overlay;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.callback = callback;
        this.detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                callback.onTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Splits the view in half by x. On a 1080-wide view, x 539 seeks back and 540
                // seeks forward.
                seek(e.getX() < view.getWidth() / 2f ? -SEEK_SECONDS : SEEK_SECONDS);
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true for every event, so the detector sees each whole gesture from down to up.
        detector.onTouchEvent(event);
        return true;
    }

    private void seek(int seconds) {
        // The surface is hidden before the overlay shows; hideOverlay brings it back.
        callback.hideVideoSurface();
        overlay.setVisibility(View.VISIBLE);
        primaryText.setVisibility(View.VISIBLE);
        // Positive values get a plus sign and negatives keep their minus: "+10" and "-10".
        primaryText.setText((seconds > 0 ? "+" : "") + seconds);
        secondaryText.setVisibility(View.VISIBLE);
        secondaryText.setText("seconds");
        callback.onSeek(seconds);
        // Each double tap restarts the timer, so the overlay stays until OVERLAY_MS after the last
        // one.
        view.removeCallbacks(hideOverlay);
        view.postDelayed(hideOverlay, OVERLAY_MS);
    }

    private void hideOverlay() {
        overlay.setVisibility(View.GONE);
        primaryText.setVisibility(View.GONE);
        secondaryText.setVisibility(View.GONE);
        callback.showVideoSurface();
    }
}
