package egl

import android.opengl.EGLContext

/**
 * EGL handle built around a shared [EGLContext]; releases itself when collected.
 */
class ManagedEglContext(context: EGLContext, version: Int) : EglHandle(
    context,
    version
) {
    companion object {}

    /**
     * Runs on the finalizer thread when collected, so the release happens on a thread that may
     * never have made this context current.
     */
    protected fun finalize() {
        releaseResources()
    }

    fun releaseResources() {
        super.release()
    }
}
