/*
 * Adapts a TrackReader.Factory to TrackReaderProvider: each getReader call ignores the track index
 * and returns whatever delegate.create() gives.
 */
package media.extract;

public final class TrackExtractorAdapter implements TrackReaderProvider {

    private final track.TrackReader.Factory delegate;

    public TrackExtractorAdapter(track.TrackReader.Factory factory) {
        this.delegate = factory;
    }

    @Override
    public track.TrackReader getReader(int trackIndex) {
        return delegate.create();
    }
}
