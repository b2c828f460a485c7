/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): what
 * SessionRouteBridge asks of the factory it adapts.
 * Not the real Cast framework.
 */
package cast.framework;

public interface SessionFactory {
    SessionInstance getSession(String id);

    String getName();

    boolean isResumable();
}
