package vdo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.playback.VdoInitParams;

public final class VideoSurfaceLayout extends FrameLayout {

	public SurfaceView surf;
	SurfaceHolder surfHolder;

	public VideoSurfaceLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoSurfaceLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// visually indicate the rendering area
		if (getBackground() == null) {
			// The green fill appears only when no background was set in the layout XML or style.
			setBackgroundColor(0xFF00FF00);
		}

			surf = new SurfaceView(context); // hwc: hw overlays (screen)
			// A secure surface shows black in screenshots and on non-secure displays.
			surf.setSecure(true);
			FrameLayout.LayoutParams svLp = new LayoutParams(// layout for internal *View
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
			);

		addView(surf, svLp);

		this.surfHolder = surf.getHolder();

	}

	public void setShutterCallback(ShutterListener sl) {
		shutterListener = sl;
	}

	public interface ShutterListener {
		void onShutter();
		void onFrameReady(VdoInitParams params);
	}

	private ShutterListener shutterListener;

	public void notifyShutter() {
		if (shutterListener != null) {
			shutterListener.onShutter();
		}
	}
	public void notifyFrameReady(VdoInitParams params) {
		if (shutterListener != null) {
			shutterListener.onFrameReady(params);
		}
	}

	/**
	 * A null callback is ignored; callbacks are added, never replaced, so each call registers one
	 * more.
	 */
	public void setSurfCallback(SurfaceHolder.Callback callback) {
		if (callback != null)
		this.surfHolder.addCallback(callback);
	}
}
