package serialization;

/**
 * StringFormat extends this, so every format exposes a serializers module.
 */
public interface SerializersModuleProvider {
  ko.b_2 getSerializersModule();
}
