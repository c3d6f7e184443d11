package player.output;

/**
 * Receives a player's output; added to and removed from the player's SinkComponent.
 */
public interface Sink {
}
