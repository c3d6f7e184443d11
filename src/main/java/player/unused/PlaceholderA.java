package player.unused;

/**
 * A 占位符.
 */
public final class PlaceholderA {}
