package egl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.util.Log
import eglcore.EglAttributes
import eglcore.EglConfig
import eglcore.EglDisplay

/**
 * Picks an RGBA8888 EGL config for the requested GLES version.
 */
open class EglConfigChooser {

    companion object {}

    /**
     * Returns null when eglChooseConfig fails; on success with zero matches the slot stays null,
     * so null also means no matching config.
     */
    fun chooseConfig(display: EglDisplay, version: Int, recordable: Boolean): EglConfig? {
        val configAttributes = buildAttributes(version, recordable)
        val configs = arrayOfNulls<EglConfig>(1)
        val numConfigs = IntArray(1)
        // Only one candidate is requested, so at most the first match is ever used.
        val configCandidates = arrayOfNulls<EGLConfig>(1)

        val result = EGL14.eglChooseConfig(
            display.eglDisplay,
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
                configs[i] = configCandidates[i]?.let { EglConfig(it) }
            }
        }

        if (!result) {
            Log.w("EglConfigChooser", "Unable to find RGB8888 / $version EGLConfig")
            return null
        }

        return configs[0]
    }

    fun buildAttributes(version: Int, recordable: Boolean): IntArray {
        // Version 3 and up accepts configs that support GLES2 or GLES3; below that only GLES2.
        val renderableType = if (version >= 3) {
            EglAttributes.openGlEs2Bit() or EglAttributes.openGlEs3Bit()
        } else {
            EglAttributes.openGlEs2Bit()
        }
        
        return intArrayOf(
            EglAttributes.redSize(),
            8,
            EglAttributes.greenSize(),
            8,
            EglAttributes.blueSize(),
            8,
            EglAttributes.alphaSize(),
            8,
            EglAttributes.surfaceType(),
            EglAttributes.windowBit() or EglAttributes.pbufferBit(),
            EglAttributes.renderableType(),
            renderableType,
            // 12610 is EGL_RECORDABLE_ANDROID
            if (recordable) {
                // When not recordable, the key and its value 0 become EGL_NONE, 0; EGL stops
                // reading at the first EGL_NONE, so the list ends there.
                12610
            } else {
                EglAttributes.none()
            },
            if (recordable) 1 else 0,
            EglAttributes.none()
        )
    }
}
