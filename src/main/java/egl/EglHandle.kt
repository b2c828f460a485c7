package egl

import android.opengl.EGL14
import android.opengl.EGLContext

/**
 * An EGL context on the default display, sharing with the given context, for GLES [version]
 * (3 or more asks for GLES 3). [release] destroys it and lets the display go.
 */
open class EglHandle(sharedContext: EGLContext, version: Int) {
    protected val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    protected var context: EGLContext = EGL14.EGL_NO_CONTEXT
        private set

    init {
        // One array takes the major version at index 0 and the minor at index 1.
        val versions = IntArray(2)
        if (!EGL14.eglInitialize(display, versions, 0, versions, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }
        val config = EglConfigChooser().chooseConfig(display, version, false)
            ?: throw RuntimeException("no EGL config for GLES $version")
        // Any version below 3 asks for GLES 2.
        val attributes = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, if (version >= 3) 3 else 2, EGL14.EGL_NONE)
        // On failure this returns EGL_NO_CONTEXT without throwing, and release then does nothing.
        context = EGL14.eglCreateContext(display, config, sharedContext, attributes, 0)
    }

    protected open fun release() {
        // After the first call context is EGL_NO_CONTEXT, so calling again does nothing.
        if (context != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, context)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(display)
            context = EGL14.EGL_NO_CONTEXT
        }
    }
}
