/*
 * Stand-in for a Cast framework internal (play-services-cast-framework is not served): the data
 * source that PrecacheManager holds; it has no members.
 * Not the real Cast framework.
 */
package castutil;

public interface DataSource {
}
