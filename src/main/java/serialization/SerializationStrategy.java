package serialization;

/**
 * Write side. Serializer joins this with Deserializer under one descriptor.
 */
public interface SerializationStrategy {
    fo.f_2 getDescriptor();

    void serialize(go.f_2 encoder, Object value);
}
