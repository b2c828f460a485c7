package media.track;

import java.util.List;

import markers.MappedMarker;

/**
 * Uses the raw List type, so elements are unchecked Objects and callers must cast.
 */
public interface TrackList extends List, MappedMarker {}
