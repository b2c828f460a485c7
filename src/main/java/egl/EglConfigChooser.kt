/*
 * Builds an EGL attribute list for 8-bit RGBA, window and pbuffer surfaces and a GLES 2 or 2+3
 * renderable type, optionally recordable, and asks EGL14 for one matching config, returning it or
 * null.
 */
package egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.util.Log

/**
 * Picks an RGBA8888 EGL config for the requested GLES version.
 */
open class EglConfigChooser {

    companion object {}

    fun chooseConfig(display: EGLDisplay, version: Int, recordable: Boolean): EGLConfig? {
        val configAttributes = buildAttributes(version, recordable)
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        // With capacity 1, EGL hands back at most its top-sorted match; a successful call with no
        // match leaves the slot null, so null is returned then too.
        val configCandidates = arrayOfNulls<EGLConfig>(1)

        val result = EGL14.eglChooseConfig(
            display,
            configAttributes,
            0,
            configCandidates,
            0,
            configCandidates.size,
            numConfigs,
            0
        )

        if (result) {
            val indices = configs.indices
            for (i in indices) {
                configs[i] = configCandidates[i]
            }
        }

        if (!result) {
            Log.w("EglConfigChooser", "Unable to find RGB8888 / $version EGLConfig")
            return null
        }

        return configs[0]
    }

    fun buildAttributes(version: Int, recordable: Boolean): IntArray {
        // Version 3 or higher asks for both the ES2 and ES3 bits; version 2 gets the ES2 bit only.
        val renderableType = if (version >= 3) {
            EGL14.EGL_OPENGL_ES2_BIT or EGLExt.EGL_OPENGL_ES3_BIT_KHR
        } else {
            EGL14.EGL_OPENGL_ES2_BIT
        }
        
        return intArrayOf(
            EGL14.EGL_RED_SIZE,
            8,
            EGL14.EGL_GREEN_SIZE,
            8,
            EGL14.EGL_BLUE_SIZE,
            8,
            EGL14.EGL_ALPHA_SIZE,
            8,
            EGL14.EGL_SURFACE_TYPE,
            EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RENDERABLE_TYPE,
            renderableType,
            if (recordable) {
                // When not recordable, the pair becomes EGL_NONE, 0, and that first EGL_NONE
                // already ends the list.
                EGLExt.EGL_RECORDABLE_ANDROID
            } else {
                EGL14.EGL_NONE
            },
            if (recordable) 1 else 0,
            EGL14.EGL_NONE
        )
    }
}
