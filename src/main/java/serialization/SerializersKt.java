/*
 * Static helpers that find a Serializer for a reflected Java Type within a SerializersModule by
 * passing both arguments straight to SerializerLookup.
 */
package serialization;

import kotlinx.serialization.modules.SerializersModule;

import java.lang.reflect.Type;

public abstract class SerializersKt {
  public static final Serializer serializer(SerializersModule module, Type type) {
    return SerializerLookup.serializer(module, type);
  }

  public static final Serializer serializerOrNull(SerializersModule module, Type type) {
    return SerializerLookup.serializerOrNull(module, type);
  }
}
