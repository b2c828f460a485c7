/*
 * Declares an empty abstract base type with no members.
 */
package media.base;

public abstract class MediaBase {

}
