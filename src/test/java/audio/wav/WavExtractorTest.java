/*
 * Builds a small WAV file in memory and runs WavExtractor over it with outputs that record what
 * they receive. It checks sniffing, the single format, the bytes and times of the samples, and the
 * seek map. input wraps a byte array in a DefaultExtractorInput of known length. The TrackOutput
 * counts both the bytes handed over and the sizes declared in sample metadata, and the
 * ExtractorOutput keeps the seek map.
 */
package audio.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.upstream.DataReader;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WavExtractorTest {
    private static final int DATA_SIZE = 40000; // 10000 stereo 16-bit frames at 8 kHz: 1.25 s

    /** 16-bit stereo PCM at 8 kHz, with a LIST chunk between fmt and data. */
    private static byte[] wav() {
        // Size is 12 for the RIFF header, 24 for fmt (8 header plus 16 body), 14 for LIST (8 plus
        // 6), 8 for the data header, then 40000 sample bytes: 40058 in all. Little-endian order
        // matches the byte order of WAV chunk sizes and fields.
        ByteBuffer b = ByteBuffer.allocate(12 + 24 + 14 + 8 + DATA_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8 header bytes.
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // The fmt body gives PCM format 1, 2 channels, 8000 Hz, 32000 bytes per second (8000 × 4),
        // block align 4 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000)
                .putShort((short) 4).putShort((short) 16);
        // The extractor has to skip this 6-byte LIST chunk to reach the data chunk.
        b.put("LIST".getBytes()).putInt(6).put(new byte[6]);
        b.put("data".getBytes()).putInt(DATA_SIZE);
        for (int i = 0; i < DATA_SIZE; i++) {
            b.put((byte) i);
        }
        return b.array();
    }

    private static ExtractorInput input(byte[] bytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        DataReader reader = (buffer, offset, length) -> {
            int n = in.read(buffer, offset, length);
            return n < 0 ? C.RESULT_END_OF_INPUT : n;
        };
        // Giving the total length lets the input report its end.
        return new DefaultExtractorInput(reader, 0, bytes.length);
    }

    @Test
    public void readsFormatSamplesAndSeekMapOfWavFile() throws Exception {
        Extractor extractor = WavExtractor.EXTRACTOR_FACTORY.createExtractors()[0];
        byte[] bytes = wav();
        assertTrue(extractor.sniff(input(bytes)));
        assertFalse(extractor.sniff(input("not a wave file at all".getBytes())));

        List<Format> formats = new ArrayList<>();
        List<Long> sampleTimes = new ArrayList<>();
        int[] sampleBytes = new int[2];
        SeekMap[] seekMap = new SeekMap[1];
        TrackOutput track = new TrackOutput() {
            @Override
            public void format(Format format) {
                formats.add(format);
            }

            @Override
            public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws java.io.IOException {
                byte[] buffer = new byte[length];
                // Returns what the reader gave, end-of-input included; only positive counts are
                // added to the total.
                int n = input.read(buffer, 0, length);
                if (n > 0) {
                    sampleBytes[0] += n;
                }
                return n;
            }

            @Override
            public void sampleData(ParsableByteArray data, int length, int part) {
            }

            @Override
            public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {
                sampleTimes.add(timeUs);
                // Sums the sample sizes declared in metadata, which must match the bytes actually
                // copied.
                sampleBytes[1] += size;
            }
        };
        extractor.init(new ExtractorOutput() {
            @Override
            public TrackOutput track(int id, int type) {
                return track;
            }

            @Override
            public void endTracks() {
            }

            @Override
            public void seekMap(SeekMap map) {
                seekMap[0] = map;
            }
        });

        ExtractorInput in = input(bytes);
        PositionHolder position = new PositionHolder();
        // Each read call processes part of the file, so it is called repeatedly until the input
        // ends.
        while (extractor.read(in, position) != Extractor.RESULT_END_OF_INPUT) {
        }

        assertEquals(1, formats.size());
        assertEquals(8000, formats.get(0).sampleRate);
        assertEquals(2, formats.get(0).channelCount);
        assertEquals(C.ENCODING_PCM_16BIT, formats.get(0).pcmEncoding);
        assertEquals(DATA_SIZE, sampleBytes[0]);
        assertEquals(DATA_SIZE, sampleBytes[1]);
        assertEquals(0L, (long) sampleTimes.get(0));
        // The second sample starts 32768 bytes in; at 32000 bytes per second that is 32768 ×
        // 1000000 / 32000 = 1024000 µs.
        assertEquals(32768 * 1000000L / 32000, (long) sampleTimes.get(1));
        // 40000 data bytes at 32000 bytes per second last 1.25 s, or 1250000 µs.
        assertEquals(1250000L, seekMap[0].getDurationUs());
        // 0.5 s at 32000 bytes per second is 16000 bytes into the data. The data starts at 40058 −
        // 40000 = 58, giving position 16058; 16000 is a whole number of 4-byte frames.
        assertEquals(bytes.length - DATA_SIZE + 16000, seekMap[0].getSeekPoints(500000).first.position);
    }
}
