package serialization;

import java.lang.reflect.Type;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.modules.SerializersModule;

/** Finds kotlinx-serialization's serializer for a type and hands it on as a Serializer. */
final class SerializerLookup {
    private SerializerLookup() {}

    static Serializer serializer(SerializersModule module, Type type) {
        // Throws when no serializer exists for the type; serializerOrNull returns null instead.
        return wrap(kotlinx.serialization.SerializersKt.serializer(module, type));
    }

    static Serializer serializerOrNull(SerializersModule module, Type type) {
        KSerializer<Object> found = kotlinx.serialization.SerializersKt.serializerOrNull(module, type);
        // Null stays null; only a serializer that was found gets wrapped.
        return found == null ? null : wrap(found);
    }

    /**
     * Each method passes straight through to the kotlinx serializer.
     */
    private static Serializer wrap(KSerializer<Object> serializer) {
        return new Serializer() {
            @Override
            public SerialDescriptor getDescriptor() {
                return serializer.getDescriptor();
            }

            @Override
            public Object deserialize(Decoder decoder) {
                return serializer.deserialize(decoder);
            }

            @Override
            public void serialize(Encoder encoder, Object value) {
                serializer.serialize(encoder, value);
            }
        };
    }
}
