package testing;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Clears the SDK's process-wide singletons, which outlive one test's application. */
public final class Singletons {
    private Singletons() {}

    public static void reset(String className) throws Exception {
        for (Field field : Class.forName(className).getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
