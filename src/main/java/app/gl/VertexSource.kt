package app.gl

import java.nio.FloatBuffer

/** Vertices in a float buffer, [componentCount] floats each, and how to draw them. */
abstract class VertexSource {
    abstract fun getVertexBuffer(): FloatBuffer

    abstract fun componentCount(): Int

    /**
     * Uses the limit, not the capacity. Example: a limit of 12 floats with 3 components gives 4
     * vertices.
     */
    fun vertexCount(): Int = getVertexBuffer().limit() / componentCount()

    abstract fun draw()
}
