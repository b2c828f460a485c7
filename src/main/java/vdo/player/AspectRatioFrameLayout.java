package vdo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import dash.Logger;

@SuppressWarnings("RedundantSuppression")
public final class AspectRatioFrameLayout extends FrameLayout {

    public int getResizeMode() {
        return resizeMode;
    }

    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the aspect ratio that this {@link AspectRatioFrameLayout} should enforce.
     *
     * @param widthHeightRatio The aspect ratio for views inside layout to enforce.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public void setAspectRatio(float widthHeightRatio) {
        if (aspectRatio != widthHeightRatio) {
            aspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    /**
     * Sets the resize mode
     *
     * @param resizeMode Resize mode of layout.
     */
    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug("ARFL",
                "provided: " + MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "") +
                        " x " + MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "")
        );

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Mode 3 and an unset ratio keep the size the parent gave.
        if (resizeMode == 3 // fill
                || aspectRatio <= 0
        ) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // This is the wanted ratio divided by the measured ratio, minus one. For example, 16/9
        // content in a 1000x1000 box gives about 0.78, which is above zero, so the content is
        // wider than the box.
        float ratioDiff = aspectRatio / ((float) width / height) - 1;

        // Differences within one percent are left at the parent's size to avoid resizing by a
        // pixel or so.
        if (Math.abs(ratioDiff) <= .01F /*ZERO_EPSILON*/) {
            Logger.debug("ARFL", "skip measure");
            return;
        }

        // Mode 1 always derives the height and mode 2 always derives the width. In fit mode a
        // wider target shrinks the height, while mode 4 does the opposite and fills the box by
        // overflowing it.
        if (
                resizeMode != 1 // fixed width always scales vertically
                        && (resizeMode == 2 // fixed height; scale horizontally
                        ||
                        // if in ZOOM mode, invert the condition used for FIT
                        (resizeMode != 4 ? !(ratioDiff > 0) : ratioDiff > 0))
        ) {
            // scale horizontally
            width = (int) (height * aspectRatio);
        } else {
            // scale vertically
            height = (int) (width / aspectRatio);
        }
        Logger.debug("ARFL", "final " + width + " x " + height);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    /**
     * width / height; otherwise, 0.
     */
    private float aspectRatio;
    private int resizeMode = 0; // fit
}
