/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the store
 * that PrecacheManager and SessionWrapper hold; it has no members.
 * Not the real Cast framework.
 */
package cast.framework;

public class SessionStore {
}
