/*
 * Fixes two components per vertex and computes the rectangle enclosing all vertices by scanning
 * the subclass's buffer.
 */
package app.gl

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

abstract class VertexBounds : VertexSource() {
    private val components: Int = 2

    final override fun componentCount(): Int {
        return components
    }

    fun computeBounds(result: RectF) {
        var top = -Float.MAX_VALUE
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = Float.MAX_VALUE
        var i = 0
        while (getVertexBuffer().hasRemaining()) {
            val vertexComp = getVertexBuffer().get()
            // Even indices are x, odd are y; the quad in QuadRenderer gives left -1, right 1, top
            // 1, bottom -1.
            if (i % 2 == 0) {
                left = min(left, vertexComp)
                right = max(right, vertexComp)
            } else {
                top = max(top, vertexComp)
                bottom = min(bottom, vertexComp)
            }
            i++
        }
        // Rewinds so later readers start at the first vertex.
        getVertexBuffer().rewind()
        result[left, top, right] = bottom
    }
}
