package glconstants

import android.opengl.GLES20

/** GL primitive names. */
object GlConstants {
    fun triangleStrip(): Int = GLES20.GL_TRIANGLE_STRIP
}
