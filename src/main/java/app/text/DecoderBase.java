package app.text;

import com.google.android.exoplayer2.text.SubtitleInputBuffer;
import com.google.android.exoplayer2.util.Assertions;

import java.util.ArrayDeque;
import java.util.PriorityQueue;

import subtitle.CueDecoder;
import subtitle.CueOutputBuffer;
import subtitle.CueTimeline;

/**
 * Ten input and two output buffers; queued inputs decode in timestamp order once playback reaches
 * them.
 */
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
        for (int i2 = 0; i2 < 2; i2++) {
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
        // Only one input may be out at a time; queue or flush it before dequeuing again.
        Assertions.checkState(this.inputBuffer == null);
        if (this.availableInputBuffers.isEmpty()) {
            return null;
        }
        InputBuffer inputBufferPollFirst = this.availableInputBuffers.pollFirst();
        this.inputBuffer = inputBufferPollFirst;
        return inputBufferPollFirst;
    }

    @Override
    public void queueInputBuffer(SubtitleInputBuffer subtitleInputBuffer) {
        InputBuffer inputBuffer = this.inputBuffer;
        // Must be the exact buffer from the last dequeue.
        Assertions.checkArgument(subtitleInputBuffer == inputBuffer);
        // Decode-only buffers go straight back to the pool without being queued.
        if (subtitleInputBuffer.isDecodeOnly()) {
            releaseInputBuffer(this.inputBuffer);
        } else {
            InputBuffer inputBuffer2 = this.inputBuffer;
            // The sequence number breaks ties, so buffers with equal timestamps decode in the
            // order queued.
            long j = this.sequenceCounter;
            this.sequenceCounter = 1 + j;
            inputBuffer2.queueOrder = j;
            this.queuedInputBuffers.add(inputBuffer2);
        }
        this.inputBuffer = null;
    }

    @Override
    public CueOutputBuffer dequeueOutputBuffer() {
        // Checked first so no input is polled while no output buffer could take its result.
        if (this.availableOutputBuffers.isEmpty()) {
            return null;
        }
        // Inputs timed after the playback position stay queued for a later call.
        while (!this.queuedInputBuffers.isEmpty() && this.queuedInputBuffers.peek().timeUs <= this.playbackTimeUs) {
            InputBuffer inputBufferPoll = this.queuedInputBuffers.poll();
            if (inputBufferPoll.isEndOfStream()) {
                CueOutputBuffer outputBufferPoll = this.availableOutputBuffers.pollFirst();
                outputBufferPoll.addFlag(4);
                releaseInputBuffer(inputBufferPoll);
                return outputBufferPoll;
            }
            decode(inputBufferPoll);
            if (isNewSubtitleDataAvailable()) {
                CueTimeline subtitles = getSubtitles();
                if (!inputBufferPoll.isDecodeOnly()) {
                    CueOutputBuffer outputBufferPoll2 = this.availableOutputBuffers.pollFirst();
                    outputBufferPoll2.setContent(inputBufferPoll.timeUs, subtitles, Long.MAX_VALUE);
                    releaseInputBuffer(inputBufferPoll);
                    return outputBufferPoll2;
                }
            }
            // Inputs that produce nothing new are recycled, and the loop tries the next due one.
            releaseInputBuffer(inputBufferPoll);
        }
        // Null when nothing is due yet or nothing new was decoded.
        return null;
    }

    @Override
    public void flush() {
        // Output buffers held by callers are not reclaimed here; they come back through
        // returnToPool.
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
            long j = this.timeUs - other.timeUs;
            if (j == 0) {
                j = this.queueOrder - other.queueOrder;
                if (j == 0) {
                    return 0;
                }
            }
            // Only the sign is returned, so the long difference is never narrowed to int.
            return j <= 0 ? -1 : 1;
        }
    }
}
