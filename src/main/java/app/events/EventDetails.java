package app.events;

/**
 * Details carried by an {@link EventBase}.
 */
public interface EventDetails {
}
