/*
 * Declares a pluggable extractor probe: given the previously used extractor, the media URI, format
 * and format list, DRM and timestamp context, HTTP headers and an input, sniff returns an
 * extractor paired with a boolean flag and may throw on I/O failure or interruption.
 */
package media.extract;

import android.net.Uri;
import android.util.Pair;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ExtractorProbe {
    /**
     * Shared instance of DefaultExtractorProbe, created once when the interface is initialized.
     */
    ExtractorProbe DEFAULT = new DefaultExtractorProbe();

    Pair<Extractor, Boolean> sniff(Extractor previous,
                                   Uri uri,
                                   Format format,
                                   List<Format> list,
                                   DrmInitData drmInitData,
                                   TimestampAdjuster timestampAdjuster,
                                   Map<String, List<String>> httpHeader,
                                   ExtractorInput input) throws IOException, InterruptedException;
}
