/*
 * Bundles a nullable buffer, id and time; empty() reuses one null, zero instance.
 */
package encoder

import java.nio.ByteBuffer

data class EncoderData(
    val buffer: ByteBuffer?,
    val id: Int,
    val timeUs: Long
) {
    companion object {
        private val EMPTY = EncoderData(null, 0, 0L)
        fun empty(): EncoderData = EMPTY
    }
}
