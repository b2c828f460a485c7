/*
 * Text format that converts objects to and from strings using serializers.
 */
package serialization;

public interface StringFormat extends SerializersModuleProvider {

    Object decodeFromString(Deserializer deserializer, String string);

    String encodeToString(SerializationStrategy serializer, Object value);

}
