package serialization;

/**
 * Redeclares getDescriptor so that both parent interfaces resolve to one method.
 */
public interface Serializer extends SerializationStrategy, Deserializer {
    @Override
    fo.f_2 getDescriptor();
}
