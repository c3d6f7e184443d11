/*
 * Timeline with a single event at time zero: the given cue list applies at every non-negative
 * time, and nothing applies before it.
 */
package app.text;

import com.google.android.exoplayer2.util.Assertions;

import java.util.Collections;
import java.util.List;

import subtitle.CueTimeline;
import subtitle.TextCue;

final class SingleCueSubtitle implements CueTimeline {
    private final List<TextCue> cues;

    public SingleCueSubtitle(List<TextCue> cues) {
        this.cues = cues;
    }

    @Override
    public long getEventTime(int index) {
        Assertions.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public int getEventCount() {
        return 1;
    }

    @Override
    public int getNextEventIndex(long timeUs) {
        // Before zero the next event is index 0; from zero on no event remains, which is signalled
        // by -1.
        return timeUs < 0 ? 0 : -1;
    }

    @Override
    public List<TextCue> getCues(long timeUs) {
        return timeUs >= 0 ? this.cues : Collections.emptyList();
    }
}
