package app.events;

import java.util.EventListener;

/**
 * Base class of listeners for events of type {@code T}.
 */
public abstract class TypedEventListener<T extends EventBase> implements EventListener {

    /**
     * Handles a delivered event.
     *
     * @param event the event object
     */
    public abstract void onEvent(final T event);

}
