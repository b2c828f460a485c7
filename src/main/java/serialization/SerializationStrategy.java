/*
 * Encodes a value through an Encoder, described by the strategy's SerialDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Encoder;

public interface SerializationStrategy {
    SerialDescriptor getDescriptor();

    void serialize(Encoder encoder, Object value);
}
