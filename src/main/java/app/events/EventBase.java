package app.events;

/**
  * Base class of the events handed to {@link TypedEventListener}s.
  */
public abstract class EventBase {

    /**
     * No argument is kept by this class, nor checked for null.
     */
    public EventBase(EventSource initiator, Object target, EventDetails details) { }
}
