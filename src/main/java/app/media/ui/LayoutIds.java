/*
 * Holds three compile-time int constants, inlined into any code that references them.
 */
package app.media.ui;

/**
 * Layout resource IDs.
 */
public final class LayoutIds {

    public static final int layoutIdA = 0x7f0d0050;

    public static final int layoutIdB = 0x7f0d004e;

    public static final int layoutIdC = 0x7f0d0051;
}
