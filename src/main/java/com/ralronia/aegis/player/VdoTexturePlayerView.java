/*
 * A frame layout that inflates a TextureView and connects its Surface to the public ExoPlayer
 * field. When the texture becomes available, a Surface is created and given to the player. When
 * the texture is destroyed, the Surface is cleared from the player and then released. The player
 * must be assigned before the texture becomes available, because assigning it later does not
 * attach an existing Surface here.
 */
package com.ralronia.aegis.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import androidx.media3.exoplayer.ExoPlayer;

import vdo.player.AutoSizeFrameLayout;

import app.crash.LayoutIds;
import app.crash.ViewIds;

public class VdoTexturePlayerView extends AutoSizeFrameLayout {

    private TextureView textureView;
    private Surface surface;
    /**
     * Read only by the texture callbacks; a null player just means the Surface is created or
     * released without being attached.
     */
    public ExoPlayer player;


    public VdoTexturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflate the layout
        inflate(context, LayoutIds.texturePlayerView, this);

        // Set up TextureView
        textureView = findViewById(ViewIds.textureView);
        setupTextureListener();
    }

    private void setupTextureListener() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                surface = new Surface(surfaceTexture);
                if (player != null) {
                    player.setVideoSurface(surface);
                }
            }

            // Size changes need no handling here, because the same Surface keeps backing the
            // resized texture.
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The surface is detached from the player before it is released, so the player
                // never renders into a released surface.
                if (player != null) {
                    player.setVideoSurface(null); // Clear the surface from the player
                }
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
                // Returning true tells TextureView to release the SurfaceTexture itself, with no
                // rendering into it afterwards.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
    }

}
