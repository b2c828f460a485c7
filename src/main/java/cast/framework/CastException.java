/*
 * Checked exception that wraps another exception as its cause.
 */
package cast.framework;

public final class CastException extends Exception {
    public CastException(Exception exc) {
        super(exc);
    }
}
