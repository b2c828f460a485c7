/*
 * A seek bar that forwards its own SeekBar events to a SeekTrackingListener and maps key presses
 * to start and stop tracking. It draws chapter markers under the standard bar and two range
 * highlight drawables over it. Marker and range positions are scaled by track length over duration
 * in seconds. setMarkers must run before a range is drawn, because only setMarkers loads the
 * highlight drawable.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import app.crash.DrawableIds;
import app.model.Chapter;

public class CustomAppCompatSeekbar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private SeekTrackingListener seekListener;
    private long duration;

    /**
     * -1 means no range; drawRange returns early while rangeStart is -1. Both values are stored as
     * passed, and drawRange divides them by 1000.
     */
    private long rangeStart = -1, rangeEnd = -1;

    /**
     * Chapter items whose start times are parsed as longs and scaled against the duration in
     * seconds, so they must be in that same unit.
     */
    private List markers;
    private Drawable markerDrawable, highlightDrawable;
    private Paint markerPaint;
    private boolean rangeVisible = true;

    public void setSeekBarChangeListener(SeekTrackingListener seekListener) {
        this.seekListener = seekListener;
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The bar listens to itself through super; callers register through
        // setSeekBarChangeListener, since replacing this listener would stop the forwarding.
        super.setOnSeekBarChangeListener(this);
    }

    /**
     * Markers are painted before super.onDraw, so the track and thumb draw over them; the range is
     * painted after, so it sits on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (markers != null && !markers.isEmpty()) {
            drawMarkers(canvas);
        }
        super.onDraw(canvas);
        // The highlight is drawn while rangeVisible is true, and moving progress outside the range
        // hides it.
        if (rangeVisible) {
            drawRange(canvas);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused && seekListener != null) {
            seekListener.onFocusLost();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // mimic stop tracking touch on button press (DPAD_CENTER, SPACE, ENTER)
        switch(keyCode){
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                onStopTrackingTouch(this);
                break;
            default:
                // set current position as seek progress
                onStartTrackingTouch(this);
        }
        // Every key still reaches the default handling, which moves progress for arrow keys after
        // the start event has already reported the old position.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekListener != null) {
            seekListener.onProgress(this, progress, fromUser);
        }
        // Progress 0 never hides the range. Once hidden, the range stays hidden until setTimes
        // passes rangeVisible true again. With range 1000 to 5000, progress 6000 hides it; with an
        // unset range (-1, -1), any progress above 0 hides it.
        if (progress > 0 && (progress < rangeStart || progress > rangeEnd)) {
            rangeVisible = false;
            invalidate();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onTrackingStarted(this, getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onTrackingStopped(this, getProgress());
        }
    }

    /**
     * Duration is cut to whole seconds by integer division, for example 90500 ms becomes 90.
     */
    public void setTimes(long duration, long rangeStart, long rangeEnd, boolean rangeVisible) {
        this.duration = duration / 1000; // seconds
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.rangeVisible = rangeVisible;
    }

    /**
     * Drawables and the paint are reloaded on every call, and invalidate redraws the bar with the
     * new markers.
     */
    public void setMarkers(List markers, long duration) {
        this.markers = markers;
        this.duration = duration / 1000; // seconds

        markerDrawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.chapterMarker, getContext().getTheme());
        highlightDrawable = ResourcesCompat.getDrawable(getResources(), DrawableIds.rangeHighlight, getContext().getTheme());

        markerPaint = new Paint();
        markerPaint.setColor(Color.parseColor("#cc000000"));
        markerPaint.setStrokeWidth(10);
        markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        invalidate();
    }

    /**
     * Nothing is drawn with fewer than two markers. The first marker is placed at its start time,
     * and each later one is reached by translating by the gap to the previous one. For example,
     * with a track of 1000 px, no padding, a duration of 100 and start times 10 and 40, markers
     * land at x=100 and then 100+300=400, centred vertically. A drawable without an intrinsic size
     * gets bounds of 1 px each way, and a non-numeric start time throws NumberFormatException.
     */
    void drawMarkers(Canvas canvas) {
        if (markers == null) return;
        int numMarkers = markers.size();
        if (numMarkers < 2) {
            return;
        }
        int intrinsicWidth = markerDrawable.getIntrinsicWidth();
        int intrinsicHeight = markerDrawable.getIntrinsicHeight();
        int halfIntrinsicWidth = intrinsicWidth >= 0? (intrinsicWidth / 2): 1;
        int halfIntrinsicHeight = intrinsicHeight >= 0? (intrinsicHeight / 2): 1;
        markerDrawable.setBounds(-halfIntrinsicWidth, -halfIntrinsicHeight, halfIntrinsicWidth, halfIntrinsicHeight);
        float trackLength = getWidth() - getPaddingStart() - getPaddingEnd();
        // position of first marker
        float mLeft = (trackLength * Long.parseLong(((Chapter)markers.get(0)).getStartTime()))/ duration + getPaddingStart();
        // move to marker position
        int restoreCount = canvas.save();
        canvas.translate(mLeft, ((float) getHeight()) / 2);
        // draw a marker at each timestamp, moving on to the next one
        for (int i = 1; i < numMarkers; i++) {
            markerDrawable.draw(canvas);
            // use next timestamp to compute step size
            long dt = Long.parseLong(((Chapter)markers.get(i)).getStartTime()) - Long.parseLong(((Chapter)markers.get(i-1)).getStartTime());
            float step = (trackLength * dt) / duration;
            canvas.translate(step, 0);
        }
        markerDrawable.draw(canvas); // draw last marker
        canvas.restoreToCount(restoreCount);
    }

    /**
     * The range ends are converted from milliseconds to seconds. Nothing is drawn when the start
     * is past the duration or unset, and an end past the duration is clamped to it. For example,
     * with rangeStart 20000, rangeEnd 50000, a duration of 100 and a track of 1000 px, highlights
     * land at x=200 and x=500; an end of 150 s with the same duration is clamped to 100.
     */
    void drawRange(Canvas canvas) {
        long rstart = rangeStart / 1000, rend = rangeEnd / 1000;
        // error checks
        if (rstart > duration || rangeStart == -1) {
            return;
        }
        if (rstart < duration && rend > duration) {
            rend = (int)duration;
        }

        // A local two-element list of start and end seconds, separate from the chapter markers
        // field.
        List markers = new ArrayList();
        markers.add(rstart);
        markers.add(rend);

        int intrinsicWidth = highlightDrawable.getIntrinsicWidth();
        int intrinsicHeight = highlightDrawable.getIntrinsicHeight();
        // Unlike drawMarkers, the full intrinsic size is used, so the bounds span twice the
        // intrinsic width and height around the origin.
        int halfIntrinsicWidth = intrinsicWidth >= 0? intrinsicWidth: 1;
        int halfIntrinsicHeight = intrinsicHeight >= 0? intrinsicHeight: 1;
        highlightDrawable.setBounds(-halfIntrinsicWidth, -halfIntrinsicHeight, halfIntrinsicWidth, halfIntrinsicHeight);
        float trackLength = getWidth() - getPaddingStart() - getPaddingEnd();
        // position of range start
        float mLeft = (trackLength * (Long) markers.get(0))/ duration + getPaddingStart();
        // move to marker position
        int restoreCount = canvas.save();
        canvas.translate(mLeft, 0);
        // centerX is 0 for these symmetric bounds, so this step only moves the origin to the
        // bottom edge of the view.
        canvas.translate(highlightDrawable.getBounds().centerX(), getHeight());
        highlightDrawable.draw(canvas);
        long dt = (Long) markers.get(1) - (Long) markers.get(0);
        float step = (trackLength * dt) / duration;
        canvas.translate(step, highlightDrawable.getBounds().centerY());
        highlightDrawable.draw(canvas);

        canvas.save();
        // Restoring to the first save count pops both saves, returning the canvas to its state
        // before drawRange.
        canvas.restoreToCount(restoreCount);
    }

    /**
     * Receives every progress change, start and stop of tracking (both touch and key driven), and
     * loss of focus.
     */
    public interface SeekTrackingListener {
        void onProgress(CustomAppCompatSeekbar seekbar, int progress, boolean fromUser);
        void onTrackingStarted(CustomAppCompatSeekbar seekbar, int startProgress);
        void onTrackingStopped(CustomAppCompatSeekbar seekbar, int stopProgress);
        void onFocusLost();
    }
}
