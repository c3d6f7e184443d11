/*
 * An immutable value that holds a cue's text with its alignment, line and position settings, size
 * and window colour. All fields are public and final and are set once by the constructor.
 */
package subtitle;

import android.text.Layout;

/**
 * One cue of text and where it is shown.
 */
public class TextCue {
    public final CharSequence text;
    public final Layout.Alignment textAlignment;
    public final float line;
    public final int lineType;
    public final int lineAnchor;
    public final float position;
    public final int positionAnchor;
    public final float size;
    public final boolean windowColorSet;
    public final int windowColor;

    /**
     * Stores every argument unchanged, with no checks, so text or alignment may be null.
     */
    public TextCue(CharSequence text, Layout.Alignment textAlignment, float line, int lineType,
                   int lineAnchor, float position, int positionAnchor, float size,
                   boolean windowColorSet, int windowColor) {
        this.text = text;
        this.textAlignment = textAlignment;
        this.line = line;
        this.lineType = lineType;
        this.lineAnchor = lineAnchor;
        this.position = position;
        this.positionAnchor = positionAnchor;
        this.size = size;
        this.windowColorSet = windowColorSet;
        this.windowColor = windowColor;
    }
}
