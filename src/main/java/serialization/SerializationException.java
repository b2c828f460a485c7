/*
 * Unchecked serialization failure, an IllegalArgumentException carrying a message and an optional
 * cause.
 */
package serialization;

public class SerializationException extends IllegalArgumentException {
    public SerializationException(String message) {
        super(message);
    }

    public SerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
