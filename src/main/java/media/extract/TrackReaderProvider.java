package media.extract;

import track.TrackReader;

/**
 * Gives the reader of each track, by track index.
 */
public interface TrackReaderProvider {
    TrackReader getReader(int trackIndex);
}
