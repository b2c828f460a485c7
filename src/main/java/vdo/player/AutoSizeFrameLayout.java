/*
 * Keeps the view's size at the ratio given to setAspectRatio by measuring twice: once with the
 * parent's specs, then again with exact specs sized to the ratio. A ratio of zero or below leaves
 * the first measurement unchanged.
 */
package vdo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import dash.Logger;

/**
 * <p>
 *   AutoSizeFrameLayout resizes itself to match the provided aspect ratio
 */
public abstract class AutoSizeFrameLayout extends FrameLayout {

  /**
   * Target width divided by height; zero (the default) or negative turns resizing off.
   */
  private float aspectRatio;

  public AutoSizeFrameLayout(Context context, AttributeSet attributeSet) {
    this(context, attributeSet, 0);
  }

  public AutoSizeFrameLayout(Context context, AttributeSet attributeSet, int instance) {
    super(context, attributeSet, instance);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Only logs the parent's width and height specs; the log text has no effect on the measured
    // size.
    String first = MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "");
    String second = MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
    first +=  " x " + second;
    Logger.debug("AutoSFL", "provided: " + first);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (aspectRatio <= 0.0f) {
      return;
    }

    final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
    int width = getMeasuredWidth();
    final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    int height = getMeasuredHeight();

    Logger.debug("AutoSFL", "measured: " +  width + " x " + height);

    // With a measured height of 0, float division gives infinity or NaN rather than throwing.
    float inputAspectRatio = ((float) width / height);
    float ratio = aspectRatio / inputAspectRatio;

    // Skips the second pass when the measured ratio is within 1% of the target, e.g. target 1.78
    // against 1.77 gives 1.0056.
    if (Math.abs(ratio - 1.0f) <= 0.01f) {
      Logger.debug("AutoSFL", "skip measure");
      return;
    }

    // When both specs are EXACTLY, width and height stay as measured and are only re-applied as
    // exact specs. Example: with a target of 16/9, width EXACTLY 1080 and height AT_MOST 1080,
    // height becomes (int) 607.5 = 607.
    if (widthSpecMode != MeasureSpec.EXACTLY || heightSpecMode != MeasureSpec.EXACTLY) {

      if (heightSpecMode == MeasureSpec.EXACTLY) {
        width = (int) (height * aspectRatio);
      } else if (widthSpecMode == MeasureSpec.EXACTLY) {
        height = (int) (width / aspectRatio);
      } else {
        // With neither side fixed, the side that is too long shrinks: 1000 x 500 at ratio 1.5
        // gives 1000 > 750, so width becomes 750.
        if (width > height * aspectRatio) width = (int) (height * aspectRatio);
        else height = (int) (width / aspectRatio);
      }
    }

    Logger.debug("AutoSFL", "final " +  width + " x " + height);
    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }

  public void setAspectRatio(float ratio) {
    // Requests layout only when the value changes, so repeated calls with the same ratio do not
    // trigger a remeasure.
    if (aspectRatio != ratio) {
      aspectRatio = ratio;
      requestLayout();
    }
  }
}
