/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the tag
 * that selects SessionRouteBridge's constructor; it has no members.
 * Not the real Cast framework.
 */
package cast.framework;

public final class AccessTag {
}
