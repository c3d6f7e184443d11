package player.unused;

/**
 * B 占位符.
 */
public final class PlaceholderB {}
