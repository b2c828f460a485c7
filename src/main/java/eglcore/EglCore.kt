package eglcore

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt

/** An EGL display. */
class EglDisplay(val eglDisplay: EGLDisplay)

/** An EGL frame-buffer configuration. */
class EglConfig(val eglConfig: EGLConfig)

/** An EGL rendering context. */
class EglContextWrapper(val eglContext: EGLContext)

/** The EGL attribute names and values that config lists are built from. */
object EglAttributes {
    fun openGlEs2Bit(): Int = EGL14.EGL_OPENGL_ES2_BIT
    fun openGlEs3Bit(): Int = EGLExt.EGL_OPENGL_ES3_BIT_KHR
    fun redSize(): Int = EGL14.EGL_RED_SIZE
    fun greenSize(): Int = EGL14.EGL_GREEN_SIZE
    fun blueSize(): Int = EGL14.EGL_BLUE_SIZE
    fun alphaSize(): Int = EGL14.EGL_ALPHA_SIZE
    fun surfaceType(): Int = EGL14.EGL_SURFACE_TYPE
    fun windowBit(): Int = EGL14.EGL_WINDOW_BIT
    fun pbufferBit(): Int = EGL14.EGL_PBUFFER_BIT
    fun renderableType(): Int = EGL14.EGL_RENDERABLE_TYPE
    fun none(): Int = EGL14.EGL_NONE
}
