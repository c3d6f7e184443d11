package subtitle;

import com.google.android.exoplayer2.decoder.Buffer;

import java.util.List;

/**
 * A decoded subtitle handed out by a decoder; the holder gives it back with returnToPool.
 */
public abstract class CueOutputBuffer extends Buffer {
    public long timeUs;
    private CueTimeline subtitle;
    private long subsampleOffsetUs;

    /**
     * An offset of Long.MAX_VALUE means the subtitle's times count from timeUs.
     */
    public void setContent(long timeUs, CueTimeline subtitle, long subsampleOffsetUs) {
        this.timeUs = timeUs;
        this.subtitle = subtitle;
        this.subsampleOffsetUs = subsampleOffsetUs == Long.MAX_VALUE ? timeUs : subsampleOffsetUs;
    }

    public List<TextCue> getCues(long timeUs) {
        return subtitle.getCues(timeUs - subsampleOffsetUs);
    }

    @Override
    public void clear() {
        super.clear();
        subtitle = null;
    }

    public abstract void returnToPool();
}
