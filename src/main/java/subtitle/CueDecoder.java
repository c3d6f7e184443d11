package subtitle;

import com.google.android.exoplayer2.text.SubtitleInputBuffer;

/**
 * Decodes subtitle samples into cues: input buffers are filled and queued, output buffers come
 * back once playback reaches their time.
 */
public interface CueDecoder {
    SubtitleInputBuffer dequeueInputBuffer();

    void queueInputBuffer(SubtitleInputBuffer inputBuffer);

    CueOutputBuffer dequeueOutputBuffer();

    void setPositionUs(long positionUs);

    void flush();

    void release();
}
