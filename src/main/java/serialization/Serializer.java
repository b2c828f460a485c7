/*
 * Combines encoding and decoding under a single shared SerialDescriptor.
 */
package serialization;

import kotlinx.serialization.descriptors.SerialDescriptor;

public interface Serializer extends SerializationStrategy, Deserializer {
    @Override
    SerialDescriptor getDescriptor();
}
