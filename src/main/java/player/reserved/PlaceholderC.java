package player.reserved;

/**
 * C 占位符.
 */
public final class PlaceholderC {}
