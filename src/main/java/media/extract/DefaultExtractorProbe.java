/*
 * Chooses the extractor for a media stream and reports whether it is one of four packed-audio
 * extractors. A previous extractor, when given, is returned without reading any input. Otherwise
 * each extractor from DefaultExtractorsFactory is tried in the order the factory creates them,
 * peeking at the input, and the first whose sniff returns true is used.
 */
package media.extract;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;
import com.google.android.exoplayer2.extractor.ts.Ac4Extractor;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Keeps the previous extractor of a stream, else picks the first of ExoPlayer's extractors (most
 * likely first, from the URI and headers) that recognises the input. The flag tells whether it
 * reads packed audio.
 */
public class DefaultExtractorProbe implements ExtractorProbe {

    @Override
    public Pair<Extractor, Boolean> sniff(Extractor previous, Uri uri, Format format, List<Format> list,
                                          DrmInitData drmInitData, TimestampAdjuster timestampAdjuster,
                                          Map<String, List<String>> httpHeader, ExtractorInput input) throws IOException {
        // A kept extractor skips sniffing entirely, so the input's peek position is left
        // untouched.
        if (previous != null) {
            return Pair.create(previous, isPackedAudio(previous));
        }
        // A new factory is built on each call, so every call gets fresh extractor instances; the
        // URI and headers steer the order in which they are tried.
        for (Extractor extractor : new DefaultExtractorsFactory().createExtractors(uri, httpHeader)) {
            try {
                if (extractor.sniff(input)) {
                    return Pair.create(extractor, isPackedAudio(extractor));
                }
            } catch (EOFException e) {
                // Too short for this format: try the next.
            } finally {
                // Rewinds the peeked bytes after every attempt, whether it succeeded, returned
                // false or hit EOF, so each extractor and the later real read start from the same
                // input position.
                input.resetPeekPosition();
            }
        }
        // Reached when every extractor has declined or the factory gave none.
        throw new UnrecognizedInputFormatException("No extractor recognises the input", uri);
    }

    /**
     * Only ADTS, AC-3, AC-4 and MP3 count as packed audio; every other extractor gives false.
     */
    private static boolean isPackedAudio(Extractor extractor) {
        return extractor instanceof AdtsExtractor || extractor instanceof Ac3Extractor
                || extractor instanceof Ac4Extractor || extractor instanceof Mp3Extractor;
    }
}
