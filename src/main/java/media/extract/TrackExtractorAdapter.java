package media.extract;

public final class TrackExtractorAdapter implements TrackReaderProvider {

    private final track.TrackReader.Factory delegate;

    public TrackExtractorAdapter(track.TrackReader.Factory extractor) {
        this.delegate = extractor;
    }

    @Override
    public track.TrackReader getReader(int i) {
        return delegate.create();
    }
}
