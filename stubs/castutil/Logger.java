/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the logger
 * that PrecacheManager makes under its tag; nothing logs through it.
 * Not the real Cast framework.
 */
package castutil;

public class Logger {
    public Logger(String tag) {
    }
}
