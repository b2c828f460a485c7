package seek;

import android.app.Activity;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * The seek dialog's bar over the cast item: it shows the receiver's position and duration while
 * the activity is resumed, and seeks the receiver where the viewer lets go.
 */
public class SeekDialogObserver implements DefaultLifecycleObserver, SeekBar.OnSeekBarChangeListener {
    private final SessionManager sessionManager;
    private final SeekBar seekBar;

    public SeekDialogObserver(Activity activity, SessionManager sessionManager, SeekBar seekBar) {
        this.sessionManager = sessionManager;
        this.seekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // Reads the values once per resume; the bar does not follow playback afterwards.
        RemoteMediaClient client = client();
        // With no cast session, the bar is left as it was.
        if (client != null) {
            // Both values are milliseconds cast to int, so up to about 24.8 days fit.
            seekBar.setMax((int) client.getStreamDuration());
            seekBar.setProgress((int) client.getApproximateStreamPosition());
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Detaches this observer so the bar no longer calls it.
        seekBar.setOnSeekBarChangeListener(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
        RemoteMediaClient client = client();
        if (client != null) {
            // Seeks only when the touch ends, not on every progress change. The progress is the
            // position in milliseconds.
            client.seek(new MediaSeekOptions.Builder().setPosition(bar.getProgress()).build());
        }
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar bar) {}

    private RemoteMediaClient client() {
        CastSession session = sessionManager.getCurrentCastSession();
        return session != null ? session.getRemoteMediaClient() : null;
    }
}
