package track;

/**
 * Reads the samples of one track.
 */
public interface TrackReader {

    interface Factory {
        TrackReader create();
    }
}
