package serialization;

/**
 * Read side. Serializer combines this with SerializationStrategy.
 */
public interface Deserializer {
    fo.f_2 getDescriptor();

    Object deserialize(go.e_2 decoder);
}
