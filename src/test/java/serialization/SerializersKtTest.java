package serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kotlinx.serialization.modules.SerializersModuleKt;

import org.junit.Test;

public class SerializersKtTest {
    @Test
    public void lookupFindsKotlinxSerializersAndNothingForUnknownTypes() {
        // String's serializer is found even in an empty module.
        Serializer serializer = SerializersKt.serializer(SerializersModuleKt.getEmptySerializersModule(), String.class);
        assertEquals("kotlin.String", serializer.getDescriptor().getSerialName());
        // A type with no serializer gives null rather than an exception.
        assertNull(SerializersKt.serializerOrNull(SerializersModuleKt.getEmptySerializersModule(), Thread.class));
        assertEquals("An unknown field for index 7", new UnknownFieldException(7).getMessage());
    }
}
