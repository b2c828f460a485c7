/*
 * Stand-in for the Google Cast SDK's UIMediaController (play-services-cast-framework is not
 * served): binds views to the current cast session's media client and refreshes them on each
 * status update and every second. It fetches no images: an image view shows its placeholder.
 * Not the real Cast framework.
 */
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

public class UIMediaController {
    private final List<Runnable> bindings = new ArrayList<>();
    private final RemoteMediaClient client;
    private final RemoteMediaClient.Callback callback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            UIMediaController.this.onStatusUpdated();
        }
    };
    private final RemoteMediaClient.ProgressListener progressListener = (progressMs, durationMs) -> onStatusUpdated();

    public UIMediaController(Activity activity) {
        CastContext castContext = CastContext.getSharedInstance(activity);
        // Only the session current now is bound; the real controller follows later sessions too.
        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        client = session != null ? session.getRemoteMediaClient() : null;
        if (client != null) {
            client.registerCallback(callback);
            client.addProgressListener(progressListener, 1000);
        }
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    public void bindTextViewToMetadataOfCurrentItem(TextView view, String key) {
        bind(() -> {
            MediaInfo info = client.getMediaInfo();
            view.setText(info != null && info.getMetadata() != null ? info.getMetadata().getString(key) : null);
        });
    }

    public void bindImageViewToImageOfCurrentItem(ImageView view, ImageHints hints, int placeholderResId) {
        view.setImageResource(placeholderResId);
    }

    public void bindSeekBar(SeekBar seekBar, long updateIntervalMs) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {}

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                seekTo(bar.getProgress());
            }
        });
        // updateIntervalMs is ignored; the bar refreshes on status updates and the one-second
        // progress, unlike the real controller.
        bind(() -> {
            seekBar.setMax((int) client.getStreamDuration());
            seekBar.setProgress((int) client.getApproximateStreamPosition());
        });
    }

    public void bindTextViewToStreamPosition(TextView view, boolean showPlaceholder) {
        bind(() -> view.setText(DateUtils.formatElapsedTime(client.getApproximateStreamPosition() / 1000)));
    }

    public void bindTextViewToStreamDuration(TextView view) {
        bind(() -> view.setText(DateUtils.formatElapsedTime(client.getStreamDuration() / 1000)));
    }

    public void bindViewToForward(View view, long skipStepMs) {
        view.setOnClickListener(v -> seekTo(client.getApproximateStreamPosition() + skipStepMs));
    }

    public void bindViewToRewind(View view, long skipStepMs) {
        view.setOnClickListener(v -> seekTo(Math.max(0, client.getApproximateStreamPosition() - skipStepMs)));
    }

    public void bindImageViewToPlayPauseToggle(ImageView view, Drawable playDrawable, Drawable pauseDrawable,
            Drawable stopDrawable, View loadingIndicator, boolean hideWhenNoPlayback) {
        view.setOnClickListener(v -> {
            if (client.isPaused()) {
                client.play();
            } else {
                client.pause();
            }
        });
        // Only the play and pause drawables are used; stop, the loading indicator and
        // hideWhenNoPlayback are ignored, unlike the real controller.
        bind(() -> view.setImageDrawable(client.isPaused() ? playDrawable : pauseDrawable));
    }

    /** Enabled while the current item has tracks to choose from. */
    public void bindViewToClosedCaption(View view) {
        bind(() -> {
            MediaInfo info = client.getMediaInfo();
            view.setEnabled(info != null && info.getMediaTracks() != null && !info.getMediaTracks().isEmpty());
        });
    }

    public void onStatusUpdated() {
        if (client == null) {
            return;
        }
        for (Runnable binding : bindings) {
            binding.run();
        }
    }

    public void dispose() {
        if (client != null) {
            client.unregisterCallback(callback);
            client.removeProgressListener(progressListener);
        }
    }

    private void bind(Runnable binding) {
        bindings.add(binding);
        if (client != null) {
            binding.run();
        }
    }

    private void seekTo(long positionMs) {
        if (client != null) {
            client.seek(new MediaSeekOptions.Builder().setPosition(positionMs).build());
        }
    }
}
