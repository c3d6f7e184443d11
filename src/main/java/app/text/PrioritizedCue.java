/*
 * Text cue carrying an integer priority; compareTo orders cues from highest to lowest priority, so
 * sorting a list puts the most important cue first.
 */
package app.text;

import android.text.Layout;

import subtitle.TextCue;

final class PrioritizedCue extends TextCue implements Comparable<PrioritizedCue> {
    public final int priority;

    public PrioritizedCue(CharSequence text, Layout.Alignment textAlignment, float line, int lineType, int lineAnchor, float position, int positionAnchor, float size, boolean windowColorSet, int windowColor, int priority) {
        super(text, textAlignment, line, lineType, lineAnchor, position, positionAnchor, size, windowColorSet, windowColor);
        this.priority = priority;
    }

    @Override
    public int compareTo(PrioritizedCue other) {
        // Descending: higher priority sorts first.
        if (other.priority < this.priority) {
            return -1;
        }
        // Equal priorities return 0, so a stable sort keeps their existing relative order.
        return other.priority > this.priority ? 1 : 0;
    }
}
