/*
 * Base subtitle decoder that pools ten input buffers and two output buffers and releases decoded
 * cues by playback time. A caller takes an input buffer with dequeueInputBuffer, fills it and
 * returns it with queueInputBuffer. setPositionUs advances the playback time. dequeueOutputBuffer
 * then decodes due buffers in time order through the subclass hooks decode,
 * isNewSubtitleDataAvailable and getSubtitles. Output buffers come back through returnToPool, and
 * flush empties the queue and resets time and ordering.
 */
package app.text;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import subtitle.CueDecoder;
import subtitle.CueOutputBuffer;
import subtitle.CueTimeline;

abstract class DecoderBase implements CueDecoder {
    private final ArrayDeque<InputBuffer> availableInputBuffers = new ArrayDeque<>();
    private final ArrayDeque<CueOutputBuffer> availableOutputBuffers;
    private InputBuffer inputBuffer;
    private long playbackTimeUs;
    private final PriorityQueue<InputBuffer> queuedInputBuffers;
    private long sequenceCounter;

    protected abstract void decode(SubtitleInputBuffer subtitleInputBuffer);

    protected abstract CueTimeline getSubtitles();

    protected abstract boolean isNewSubtitleDataAvailable();

    @Override
    public void release() {
    }

    public DecoderBase() {
        for (int i = 0; i < 10; i++) {
            this.availableInputBuffers.add(new InputBuffer());
        }
        this.availableOutputBuffers = new ArrayDeque<>();
        for (int i = 0; i < 2; i++) {
            this.availableOutputBuffers.add(new OutputBuffer());
        }
        this.queuedInputBuffers = new PriorityQueue<>();
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.playbackTimeUs = positionUs;
    }

    @Override
    public SubtitleInputBuffer dequeueInputBuffer() {
        // Only one input buffer may be out at a time, so a second dequeue before the first is
        // queued fails this check.
        Assertions.checkState(this.inputBuffer == null);
        if (this.availableInputBuffers.isEmpty()) {
            return null;
        }
        this.inputBuffer = this.availableInputBuffers.pollFirst();
        return this.inputBuffer;
    }

    @Override
    public void queueInputBuffer(SubtitleInputBuffer subtitleInputBuffer) {
        Assertions.checkArgument(subtitleInputBuffer == this.inputBuffer);
        // Decode-only buffers go straight back to the pool without being decoded.
        if (subtitleInputBuffer.isDecodeOnly()) {
            releaseInputBuffer(this.inputBuffer);
        } else {
            // The running sequence number breaks ties between buffers with equal time, so they are
            // decoded in the order they were queued.
            this.inputBuffer.queueOrder = this.sequenceCounter++;
            this.queuedInputBuffers.add(this.inputBuffer);
        }
        this.inputBuffer = null;
    }

    @Override
    public CueOutputBuffer dequeueOutputBuffer() {
        // With no free output buffer nothing is decoded, and queued input waits until a buffer is
        // returned to the pool.
        if (this.availableOutputBuffers.isEmpty()) {
            return null;
        }
        // Example: at playback time 5,000,000 µs, buffers timed at 3 s and 4 s are handled in
        // order, while a buffer at 6 s stays queued.
        while (!this.queuedInputBuffers.isEmpty() && this.queuedInputBuffers.peek().timeUs <= this.playbackTimeUs) {
            InputBuffer inputBuffer = this.queuedInputBuffers.poll();
            if (inputBuffer.isEndOfStream()) {
                CueOutputBuffer outputBuffer = this.availableOutputBuffers.pollFirst();
                outputBuffer.addFlag(C.BUFFER_FLAG_END_OF_STREAM);
                releaseInputBuffer(inputBuffer);
                return outputBuffer;
            }
            // A buffer that yields no new subtitle data is released, and the loop moves on to the
            // next due buffer.
            decode(inputBuffer);
            if (isNewSubtitleDataAvailable()) {
                CueTimeline subtitles = getSubtitles();
                if (!inputBuffer.isDecodeOnly()) {
                    CueOutputBuffer outputBuffer = this.availableOutputBuffers.pollFirst();
                    outputBuffer.setContent(inputBuffer.timeUs, subtitles, Long.MAX_VALUE);
                    releaseInputBuffer(inputBuffer);
                    return outputBuffer;
                }
            }
            releaseInputBuffer(inputBuffer);
        }
        return null;
    }

    @Override
    public void flush() {
        // Flush reclaims queued and held input buffers only; output buffers already handed out
        // return to the pool through returnToPool.
        this.sequenceCounter = 0L;
        this.playbackTimeUs = 0L;
        while (!this.queuedInputBuffers.isEmpty()) {
            releaseInputBuffer(this.queuedInputBuffers.poll());
        }
        InputBuffer inputBuffer = this.inputBuffer;
        if (inputBuffer != null) {
            releaseInputBuffer(inputBuffer);
            this.inputBuffer = null;
        }
    }

    private void releaseInputBuffer(InputBuffer inputBuffer) {
        inputBuffer.clear();
        this.availableInputBuffers.add(inputBuffer);
    }

    protected void releaseOutputBuffer(CueOutputBuffer outputBuffer) {
        outputBuffer.clear();
        this.availableOutputBuffers.add(outputBuffer);
    }

    private final class OutputBuffer extends CueOutputBuffer {
        private OutputBuffer() {
        }

        @Override
        public final void returnToPool() {
            DecoderBase.this.releaseOutputBuffer(this);
        }
    }

    private static final class InputBuffer extends SubtitleInputBuffer implements Comparable<InputBuffer> {
        private long queueOrder;

        private InputBuffer() {
        }

        // End-of-stream buffers sort last; otherwise ordered by time, then by queue order.
        @Override
        public int compareTo(InputBuffer other) {
            if (isEndOfStream() != other.isEndOfStream()) {
                return isEndOfStream() ? 1 : -1;
            }
            // Example: equal times with queue orders 3 and 5 give a diff of -2, so the
            // earlier-queued buffer sorts first.
            long diff = this.timeUs - other.timeUs;
            if (diff == 0) {
                diff = this.queueOrder - other.queueOrder;
                if (diff == 0) {
                    return 0;
                }
            }
            // The long difference is reduced to its sign rather than cast to int, because
            // truncating it could flip the sign.
            return diff <= 0 ? -1 : 1;
        }
    }
}
