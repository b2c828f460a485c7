/*
 * Runtime annotation naming a serializer class, which defaults to Serializer.class.
 */
package serialization;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UsesSerializer {
    Class with() default Serializer.class;
}
