/*
 * Tests DecoderBase with a small TextDecoder whose samples are one priority byte followed by UTF-8
 * text. queue takes an input buffer from the decoder, fills it and queues it back. setPositionUs
 * moves playback forward, and dequeueOutputBuffer hands out a decoded subtitle only once the
 * position reaches the sample's time.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Layout;

import com.google.android.exoplayer2.text.SubtitleInputBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import subtitle.CueOutputBuffer;
import subtitle.CueTimeline;
import subtitle.TextCue;

@RunWith(RobolectricTestRunner.class)
public class DecoderBaseTest {

    /** Each sample is one cue of UTF-8 text; the first byte is its priority. */
    private static class TextDecoder extends DecoderBase {
        private final List<PrioritizedCue> cues = new ArrayList<>();

        @Override
        protected void decode(SubtitleInputBuffer buffer) {
            ByteBuffer data = buffer.data;
            // flip switches the buffer from writing to reading, so reading starts at the priority
            // byte that queue wrote first.
            data.flip();
            int priority = data.get();
            byte[] text = new byte[data.remaining()];
            data.get(text);
            cues.add(new PrioritizedCue(new String(text, StandardCharsets.UTF_8), Layout.Alignment.ALIGN_NORMAL,
                    0f, 0, 0, 0.5f, 1, 1f, false, 0, priority));
        }

        @Override
        protected CueTimeline getSubtitles() {
            // Sorts the collected cues by PrioritizedCue's natural order before they are wrapped
            // in one SingleCueSubtitle.
            Collections.sort(cues);
            return new SingleCueSubtitle(new ArrayList<TextCue>(cues));
        }

        @Override
        protected boolean isNewSubtitleDataAvailable() {
            return !cues.isEmpty();
        }
    }

    private static void queue(DecoderBase decoder, long timeUs, int priority, String text) {
        SubtitleInputBuffer input = decoder.dequeueInputBuffer();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The extra byte makes room for the priority ahead of the text.
        input.ensureSpaceForWrite(bytes.length + 1);
        input.data.put((byte) priority).put(bytes);
        input.timeUs = timeUs;
        decoder.queueInputBuffer(input);
    }

    @Test
    public void decodesCueOncePlaybackReachesIt() {
        TextDecoder decoder = new TextDecoder();
        queue(decoder, 2_000_000, 3, "晚间新闻");
        decoder.setPositionUs(1_000_000);
        // At 1 s the sample timed at 2 s is not yet due, so no output is given.
        assertNull(decoder.dequeueOutputBuffer());

        decoder.setPositionUs(2_000_000);
        CueOutputBuffer output = decoder.dequeueOutputBuffer();
        assertEquals(2_000_000, output.timeUs);
        // At 2.5 s, after the cue's 2 s time, the single cue is returned; at 1 s, before that
        // time, none is.
        List<TextCue> cues = output.getCues(2_500_000);
        assertEquals(1, cues.size());
        assertEquals("晚间新闻", cues.get(0).text.toString());
        assertEquals(0, output.getCues(1_000_000).size());
        // Gives the buffer back so the decoder can reuse it.
        output.returnToPool();
    }
}
