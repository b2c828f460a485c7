/*
 * Stand-in for androidx.mediarouter's MediaRouteButton (androidx.mediarouter is not served): a
 * plain button the control view inflates for Cast, drawn as a solid square. Not the real widget.
 */
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    /**
     * Clicks open no route chooser, unlike mediarouter.
     */
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0x39, 0x49, 0xab));
    }
}
