package audio.wav;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.WavUtil;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;

/**
 * Reads the header of a RIFF/WAVE stream: the format of its samples, and where they lie.
 */
final class WavHeaderReader {
    private static final int RIFF_HEADER_SIZE = 12;
    private static final int CHUNK_HEADER_SIZE = 8;
    private static final int FMT_SIZE = 16;

    private WavHeaderReader() {
    }

    /**
     * The format from the header, or null when the input is not a WAV stream. It only peeks.
     */
    static WavSeekMap peek(ExtractorInput input) throws IOException {
        ParsableByteArray scratch = new ParsableByteArray(FMT_SIZE);
        if (!input.peekFully(scratch.getData(), 0, RIFF_HEADER_SIZE, true)) {
            return null;
        }
        int riff = scratch.readInt();
        scratch.skipBytes(4);
        if (riff != WavUtil.RIFF_FOURCC || scratch.readInt() != WavUtil.WAVE_FOURCC) {
            return null;
        }
        long size = peekToChunk(input, scratch, WavUtil.FMT_FOURCC);
        if (size < FMT_SIZE) {
            throw new ParserException("WAV fmt chunk too short: " + size);
        }
        input.peekFully(scratch.getData(), 0, FMT_SIZE);
        scratch.setPosition(0);
        int type = scratch.readLittleEndianUnsignedShort();
        int channels = scratch.readLittleEndianUnsignedShort();
        int sampleRate = scratch.readLittleEndianUnsignedIntToInt();
        int bytesPerSecond = scratch.readLittleEndianUnsignedIntToInt();
        int blockAlign = scratch.readLittleEndianUnsignedShort();
        int bitsPerSample = scratch.readLittleEndianUnsignedShort();
        int encoding = WavUtil.getPcmEncodingForType(type, bitsPerSample);
        if (encoding == C.ENCODING_INVALID) {
            throw new ParserException("Unsupported WAV format: type " + type + ", " + bitsPerSample + " bits");
        }
        return new WavSeekMap(channels, sampleRate, bytesPerSecond, blockAlign, bitsPerSample, encoding);
    }

    /**
     * Reads from the start of the stream up to the samples, and records where they lie.
     */
    static void skipToData(ExtractorInput input, WavSeekMap seekMap) throws IOException {
        input.resetPeekPosition();
        input.advancePeekPosition(RIFF_HEADER_SIZE);
        long size = peekToChunk(input, new ParsableByteArray(CHUNK_HEADER_SIZE), WavUtil.DATA_FOURCC);
        input.skipFully((int) (input.getPeekPosition() - input.getPosition()));
        seekMap.setDataRange(input.getPosition(), size);
    }

    /**
     * Peeks past the chunks before the one with this id and past its header; returns its size.
     */
    private static long peekToChunk(ExtractorInput input, ParsableByteArray scratch, int id) throws IOException {
        while (true) {
            input.peekFully(scratch.getData(), 0, CHUNK_HEADER_SIZE);
            scratch.setPosition(0);
            int chunkId = scratch.readInt();
            long size = scratch.readLittleEndianUnsignedInt();
            if (chunkId == id) {
                return size;
            }
            // Chunks are padded to an even length.
            input.advancePeekPosition((int) (size + (size & 1)));
        }
    }
}
