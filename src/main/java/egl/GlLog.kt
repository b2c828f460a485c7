package egl

import android.opengl.GLES20

/** Checks GL's error flag after an operation and fails with the operation's name if it is set. */
object GlLog {
    fun log(operation: String) {
        // Reads and clears one error flag; other flags may still be set.
        val error = GLES20.glGetError()
        if (error != GLES20.GL_NO_ERROR) {
            throw RuntimeException("$operation: glError 0x${Integer.toHexString(error)}")
        }
    }
}
