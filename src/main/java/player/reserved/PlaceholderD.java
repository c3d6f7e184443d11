package player.reserved;

/**
 * D 占位符.
 */
public final class PlaceholderD {}
