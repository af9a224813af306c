package kd.bos.bec.model;

/**
 * An event raised with JSON data (by an API call, a process or a message), not by a bill
 * operation.
 */
public class JsonEvent extends KDBizEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The source carries the event's JSON data; nothing is added to KDBizEvent.
     */
    public JsonEvent(String source) {
        super(source);
    }
}
