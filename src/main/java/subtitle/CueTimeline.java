package subtitle;

import java.util.List;

/**
 * The cues of a subtitle over time, changing at each event.
 */
public interface CueTimeline {
    long getEventTime(int index);

    int getEventCount();

    /**
     * The index of the first event after the time, or -1 when none remains.
     */
    int getNextEventIndex(long timeUs);

    List<TextCue> getCues(long timeUs);
}
