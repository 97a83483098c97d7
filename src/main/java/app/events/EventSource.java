package app.events;

/**
 * The initiator of an {@link EventBase}.
 */
public interface EventSource {
}
