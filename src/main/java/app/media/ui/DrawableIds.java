package app.media.ui;

/**
 * Classe contenant les constantes d'ID des ressources drawable.
 */
public final class DrawableIds {

    /**
     * These are compile-time constants inlined into callers, so any change requires recompiling
     * them.
     */
    public static final int drawableIdA = 0x7f080309;

    public static final int drawableIdB = 0x7f08030d;

    public static final int drawableIdC = 0x7f080308;

    public static final int drawableIdD = 0x7f08030a;
}
