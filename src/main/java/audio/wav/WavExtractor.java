/*
 * Turns a WAV byte stream into one raw-audio track. sniff and read both parse the header with
 * WavHeaderReader.peek. The first read after init publishes the format from the resulting
 * WavSeekMap. While that map's data range is unknown, read skips to the data chunk and then
 * publishes the map. Each read copies at most 32768 bytes into the track and emits the whole
 * frames buffered so far as one key-frame sample, carrying a partial frame over in pendingBytes.
 * init must run first, since read writes to the outputs it stores.
 */
package audio.wav;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.TrackOutput;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;

import com.google.android.exoplayer2.ParserException;

/**
 * Extracts data from WAV byte streams.
 */
public final class WavExtractor implements Extractor {

    /**
     * Each call builds a new one-element array holding a fresh WavExtractor.
     */
    public static final ExtractorsFactory EXTRACTOR_FACTORY = () -> createExtractors();

    private ExtractorOutput extractorOutput;
    private TrackOutput trackOutput;
    private WavSeekMap seekMap;
    /**
     * Bytes written to the track but not yet covered by sample metadata; after each read it is
     * below bytesPerFrame.
     */
    private int pendingBytes;
    private int bytesPerFrame;

    @Override
    public boolean sniff(ExtractorInput input) throws IOException {
        return WavHeaderReader.peek(input) != null;
    }

    @Override
    public void init(ExtractorOutput output) {
        extractorOutput = output;
        // A single audio track with id 0; endTracks follows because no more are added.
        trackOutput = output.track(0, C.TRACK_TYPE_AUDIO);
        // Cleared so the next read parses the header again and republishes the format.
        seekMap = null;
        output.endTracks();
    }

    @Override
    public int read(ExtractorInput input, PositionHolder positionHolder) throws IOException {
        if (seekMap == null) {
            seekMap = WavHeaderReader.peek(input);
            if (seekMap == null) {
                throw new ParserException("Unsupported or unrecognized wav header.");
            }
            Format format =
                    Format.createAudioSampleFormat(
                            null,
                            "audio/raw",
                            null,
                            seekMap.getBitrate(),
                            32768,
                            seekMap.getChannels(),
                            seekMap.getSampleRate(),
                            seekMap.getEncoding(),
                            null,
                            null,
                            0,
                            null);
            trackOutput.format(format);
            bytesPerFrame = seekMap.getBlockAlign();
        }

        if (!seekMap.isSeekable()) {
            WavHeaderReader.skipToData(input, seekMap);
            extractorOutput.seekMap(seekMap);
        }

        long dataEndPosition = seekMap.getEndPosition();
        // An unset end means the data range is still unknown.
        Assertions.checkState(dataEndPosition != C.POSITION_UNSET);
        long bytesLeft = dataEndPosition - input.getPosition();

        // Extraction stops at the end of the data chunk, ignoring any bytes after it.
        if (bytesLeft <= 0) {
            return RESULT_END_OF_INPUT;
        }

        // Capping at 32768 minus pendingBytes keeps each sample within the maximum input size set
        // in the format; for example, 3 pending bytes allow 32765 more.
        int bytesToRead = (int) Math.min(32768 - pendingBytes, bytesLeft);
        // With allowEndOfInput true, the end of the stream comes back as RESULT_END_OF_INPUT
        // instead of an exception.
        int bytesAppended = trackOutput.sampleData(input, bytesToRead, true);
        if (bytesAppended != C.RESULT_END_OF_INPUT) {
            pendingBytes += bytesAppended;
        }

        // Write sample metadata to the output.
        int pendingFrames = (pendingBytes / bytesPerFrame);
        // The time is taken at the first pending byte. Example: block align 4 and 10 pending bytes
        // give 2 frames, an 8-byte sample and 2 bytes left over.
        if (pendingFrames > 0) {
            long timeUs = seekMap.getTimeUsForPosition(input.getPosition() - pendingBytes);
            int size = pendingFrames * bytesPerFrame;
            pendingBytes -= size;
            // Every sample is a key frame; the offset is the bytes still buffered after it.
            trackOutput.sampleMetadata(
                    timeUs, C.BUFFER_FLAG_KEY_FRAME, size, pendingBytes, null);
        }

        return bytesAppended == C.RESULT_END_OF_INPUT ? RESULT_END_OF_INPUT : RESULT_CONTINUE;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Drops any partial frame so frame counting restarts at the seek position.
        pendingBytes = 0;
    }

    @Override
    public void release() {
        // Do nothing.
    }

    private static Extractor[] createExtractors() {
        return new Extractor[] {new WavExtractor()};
    }
}
