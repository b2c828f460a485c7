/*
 * Declares an interface joining the raw List type with Kotlin's mapped-collection marker.
 */
package media.track;

import java.util.List;

import kotlin.jvm.internal.markers.KMappedMarker;

public interface TrackList extends List, KMappedMarker {}
