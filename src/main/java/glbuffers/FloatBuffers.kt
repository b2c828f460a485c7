package glbuffers

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Buffers that GL can read directly. */
object FloatBuffers {
    /**
     * Four bytes per float, in native order, so GL reads the values as they were written.
     */
    fun allocate(size: Int): FloatBuffer =
        ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
}
