/*
 * Exposes the SerializersModule used to look up serializers.
 */
package serialization;

import kotlinx.serialization.modules.SerializersModule;

public interface SerializersModuleProvider {
  SerializersModule getSerializersModule();
}
