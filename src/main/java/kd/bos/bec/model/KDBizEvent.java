package kd.bos.bec.model;

import java.io.Serializable;

/**
 * A business event as handed to its subscribers: the event's id and number, the event's data
 * (source, JSON) and the variables of the operation that raised it (JSON).
 */
public class KDBizEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private String source;
    /**
     * Boxed, so an event read back without an id keeps null rather than 0.
     */
    private Long eventId;
    private String eventNumber;
    /**
     * JSON text; setOperationParams only uses it when it forms a JSON object.
     */
    private String variables;

    /**
     * The source is fixed at creation; there is no setter.
     */
    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public String getEventNumber() {
        return eventNumber;
    }

    public void setEventNumber(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getVariables() {
        return variables;
    }

    public void setVariables(String variables) {
        this.variables = variables;
    }
}
