/*
 * Holds a single compile-time int constant, inlined wherever it is referenced.
 */
package app.media.ui;

public final class BoolIds {

    public static final int boolIdA = 0x7f060051;
}
