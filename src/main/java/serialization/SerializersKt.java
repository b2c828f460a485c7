package serialization;

import java.lang.reflect.Type;

/**
 * Static entry points. Both methods forward their arguments unchanged to SerializerLookup.
 */
public abstract class SerializersKt {
  public static final Serializer serializer(ko.b_2 module, Type type) {
    return SerializerLookup.serializer(module, type);
  }

  public static final Serializer serializerOrNull(ko.b_2 module, Type type) {
    return SerializerLookup.serializerOrNull(module, type);
  }
}
