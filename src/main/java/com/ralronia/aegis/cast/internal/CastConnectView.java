/*
 * A FrameLayout that shows the state of a Cast connection and routes taps on its parts. The
 * constructor inflates the layout and wires one shared ClickHandler to the expanded container, the
 * playback info view, the disconnect button, the device text and the view itself. updateState then
 * either reads the title from the current remote media's custom data, or, when no media is loaded,
 * observes a LiveData for the title and shows it through showStatus. setCastContext must be called
 * before updateState, a disconnect click or a playback-info click, since those read castContext
 * without a null check.
 */
package com.ralronia.aegis.cast.internal;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

import dash.Logger;

import fetch.MetaParser;

import org.json.JSONObject;

import app.crash.LayoutIds;
import app.crash.StringIds;
import app.crash.ViewIds;

import vdo.player.util.PlayerUtils;

public class CastConnectView extends FrameLayout {

    private final Button disconnectButton;
    private final LinearLayout expandedContainer;
    private final View playbackInfoView;
    private final TextView statusText;
    private final TextView deviceInfoText;
    private CastContext castContext;
    private final Context context;

    /**
     * Passing true to endCurrentSession also asks the receiver to stop casting, instead of only
     * detaching this sender.
     */
    private void disconnect() {
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * One listener serves every wired view and dispatches by view identity; a click on the
     * CastConnectView itself matches no branch and does nothing.
     */
    private final class ClickHandler implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (view == disconnectButton) {
                disconnect();
            } else if (view == playbackInfoView) {
                openVideoPlayer();
            } else if (view == deviceInfoText || view == expandedContainer) {
                // The expanded controls activity starts only when the current session has loaded
                // media whose custom data holds a "meta" string; otherwise a call here throws and
                // the empty catch drops the click.
                try {
                    CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                    JSONObject jsonObject = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
                    MetaParser metaParser = new MetaParser(jsonObject.getString("meta"));
                    Intent intent = new Intent(context, CustomExpandedControlsActivity.class);
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * These two fields hold the current forever-observer so that the next updateState call can
     * detach it, since observeForever is not bound to any lifecycle.
     */
    private LiveData titleSource;
    private Observer titleObserver;

    /**
     * chapterTitle must be non-null whenever media is loaded, because equals is called on it; for
     * example, chapterTitle "A" and playbackInfo "A" show statusText and hide playbackInfoView,
     * and any other playbackInfo does the reverse. Exceptions inside the try are logged and
     * dropped, but the session lookup above it is outside the try.
     */
    public void updateState(final boolean isCasting, String chapterTitle, final LiveData owner) {
        // visibility update
        expandedContainer.setVisibility(isCasting? View.VISIBLE: View.GONE);

        final CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        try {
            // One title observer at a time: the one an earlier call added is removed first.
            if (titleSource != null) {
                titleSource.removeObserver(titleObserver);
                titleSource = null;
            }
            // When there is no session, no remote client or no media info, the title comes from
            // the LiveData instead of the media's custom data.
            if (!(castSession != null
                    && castSession.getRemoteMediaClient() != null
                    && castSession.getRemoteMediaClient().getMediaInfo() != null)) {
                if (owner == null) {
                    return;
                }
                titleSource = owner;
                // The lambda captures castSession as it was at this call, which may be null;
                // setDeviceInfo accepts null.
                titleObserver = s -> showStatus(castSession, (String) s);
                owner.observeForever(titleObserver);
                return;
            }

            JSONObject jsonObject = castSession.getRemoteMediaClient().getMediaInfo().getCustomData();
            // optString returns an empty string for a missing key, so these values are null only
            // when the custom data itself is null.
            final String playbackInfo = jsonObject != null? jsonObject.optString("playbackInfo"): null;
            final String meta = jsonObject != null? jsonObject.optString("meta"): null;

            MetaParser metaParser = new MetaParser(meta);
            String title = metaParser.getTitle();

            statusText.setText(title);
            statusText.setVisibility(chapterTitle.equals(playbackInfo)? View.VISIBLE: View.GONE);
            playbackInfoView.setVisibility(!chapterTitle.equals(playbackInfo)? View.VISIBLE: View.GONE);
            // Device info is read from a fresh session lookup rather than from the castSession
            // captured above.
            setDeviceInfo(castContext.getSessionManager().getCurrentCastSession());
        } catch (Exception e) {
            Logger.error("CastConnectView", Log.getStackTraceString(e));
        }
    }

    /**
     * The status text is forced visible and the playback info view hidden, whatever the chapter
     * comparison in updateState would have chosen.
     */
    private void showStatus(CastSession castSession, String title) {
        statusText.setText(title);
        statusText.setVisibility(View.VISIBLE);
        playbackInfoView.setVisibility(View.GONE);
        setDeviceInfo(castSession);
    }

    private PlayerRequestListener playerRequestListener;

    /**
     * The listener is called only while a connected session exists, and it must have been set by
     * then because it is used without a null check.
     */
    private void openVideoPlayer() {
        if (!(castContext.getSessionManager().getCurrentCastSession() != null && castContext.getSessionManager().getCurrentCastSession().isConnected())
        ) {
            return;
        }

        playerRequestListener.onOpenVideoPlayer();
    }

    public CastConnectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every findViewById call follows the inflate, which is what puts these child views into this
     * layout.
     */
    public CastConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ClickHandler clickHandler = new ClickHandler();

        LayoutInflater.from(context).inflate(LayoutIds.castConnectView, this);
        expandedContainer = findViewById(ViewIds.expandedContainer);
        expandedContainer.setVisibility(View.VISIBLE);
        expandedContainer.setOnClickListener(clickHandler);
        playbackInfoView = findViewById(ViewIds.playbackInfo);
        playbackInfoView.setOnClickListener(clickHandler);
        disconnectButton = (Button) findViewById(ViewIds.disconnectButton);
        disconnectButton.setText(PlayerUtils.INSTANCE.getLocalizedString(context, "DISCONNECT", StringIds.disconnect));
        disconnectButton.setOnClickListener(clickHandler);
        statusText = (TextView) findViewById(ViewIds.statusText);
        statusText.setVisibility(View.VISIBLE);
        deviceInfoText = (TextView) findViewById(ViewIds.deviceInfoText);
        deviceInfoText.setVisibility(View.VISIBLE);
        deviceInfoText.setOnClickListener(clickHandler);
        setOnClickListener(clickHandler);

        this.context = context;
    }

    public void setCastContext(CastContext castContext) {
        this.castContext = castContext;
    }

    /**
     * When there is no device, the text keeps its old value; otherwise the localized prefix and
     * the friendly name are joined with no separator added.
     */
    private void setDeviceInfo(CastSession castSession) {
        CastDevice castDevice = castSession != null ? castSession.getCastDevice() : null;
        if (castDevice != null) {
            deviceInfoText.setText(String.format("%s%s",
                    PlayerUtils.INSTANCE.getLocalizedString(context, "CONNECT_WITH", StringIds.connectWith),
                    castDevice.getFriendlyName()));
        }
    }

    public void setCastVideoPlayerListener(PlayerRequestListener listener) {
        playerRequestListener = listener;
    }

    /**
     * Implemented by the host to open the video player when the playback info area is tapped.
     */
    public interface PlayerRequestListener {
        void onOpenVideoPlayer();
    }

}
