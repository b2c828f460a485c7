/*
 * Failure for an unrecognized field; index 3 yields the message "An unknown field for index 3".
 */
package serialization;

public final class UnknownFieldException extends SerializationException {

    public UnknownFieldException(int index) {
        this("An unknown field for index " + index);
    }

    public UnknownFieldException(String message) {
        super(message);
    }
}
