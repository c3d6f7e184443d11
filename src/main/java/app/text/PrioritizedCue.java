package app.text;

import android.text.Layout;

import subtitle.TextCue;

final class PrioritizedCue extends TextCue implements Comparable<PrioritizedCue> {
    public final int priority;

    public PrioritizedCue(CharSequence charSequence, Layout.Alignment alignment, float f, int i, int i2, float f2, int i3, float f3, boolean z, int i4, int i5) {
        // The last argument becomes the priority and is not passed to TextCue.
        super(charSequence, alignment, f, i, i2, f2, i3, f3, z, i4);
        this.priority = i5;
    }

    @Override
    public int compareTo(PrioritizedCue prioritizedCue) {
        int i = prioritizedCue.priority;
        int i2 = this.priority;
        // Ascending: lower priority sorts first.
        if (i < i2) {
            return -1;
        }
        return i > i2 ? 1 : 0;
    }
}
