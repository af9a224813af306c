package kd.bos.workflow.engine;

import java.util.Date;

/**
 * A time span from start (inclusive) to end (inclusive).
 */
public class WfDateRange {

    private final Date start;
    private final Date end;

    /**
     * Both ends count as inside the span. end is the last millisecond of the span, not the first
     * one after it.
     */
    public WfDateRange(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }
}
