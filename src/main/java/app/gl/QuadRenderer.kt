/*
 * Keeps a fixed quad spanning -1 to 1 on both axes as four x,y pairs in a float buffer and draws
 * it as one triangle strip.
 */
package app.gl

import android.opengl.GLES20
import egl.GlLog
import java.nio.FloatBuffer
import glbuffers.FloatBuffers

open class QuadRenderer: VertexBounds() {
    private companion object {
        private val QUAD_VERTICES: FloatArray = floatArrayOf(
            -1f, -1f, //bottom left
            1f, -1f, //bottom right
            -1f, 1f, //top left
            1f, 1f, //top right
        )
    }

    private var vertexBuffer: FloatBuffer

    init {
        val buffer = FloatBuffers.allocate(QUAD_VERTICES.size)
        buffer.put(QUAD_VERTICES)
        // Puts position back to zero after filling, so computeBounds reads from the first vertex
        // rather than finding nothing remaining.
        buffer.clear()
        vertexBuffer = buffer
    }

    override fun getVertexBuffer(): FloatBuffer {
        return vertexBuffer
    }

    override fun draw() {
        GlLog.log("glDrawArrays start")
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount())
        GlLog.log("glDrawArrays end")
    }

}
