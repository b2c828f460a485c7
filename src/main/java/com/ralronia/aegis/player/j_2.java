package com.ralronia.aegis.player;

import android.content.Context;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.UUID;

import vdo.player.PlayerDelegate;
import vdo.player.PlayerManager;
import vdo.player.VideoSurfaceLayout;

/** The player view, for apps that show the video without a fragment. */
public class j_2 extends FrameLayout implements com.ralronia.aegis.player.a_2 {

    /** Told when the item already on the host player has been prepared again. */
    public interface a_2 {
        void a();
    }

    private final String playerId = UUID.randomUUID().toString();
    private final VideoSurfaceLayout surfaceLayout;
    PlayerDelegate player;

    public j_2(Context context) {
        super(context);
        surfaceLayout = new VideoSurfaceLayout(context, null);
        addView(surfaceLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Creates the player on the first call and hands it to the listener. */
    public void Q(com.ralronia.aegis.player.a_2.a_3 listener) {
        if (player == null) {
            player = new PlayerDelegate(getContext(), PlayerManager.getInstance(getContext(), playerId).getPlayer(),
                    surfaceLayout, new WeakReference<>(null), new WeakReference<>(null), new WeakReference<>(null), option -> { });
        }
        listener.k(this, player, false);
    }

    /** Releases the player and its media resources. */
    public void d0() {
        if (player != null) {
            player.release();
            PlayerManager.release(getContext(), playerId);
            player = null;
        }
    }
}
