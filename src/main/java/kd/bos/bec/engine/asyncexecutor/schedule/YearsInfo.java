package kd.bos.bec.engine.asyncexecutor.schedule;

import java.io.Serializable;
import java.util.Date;

/**
 * A period the job statistics are gathered for: its month key ("yyyyMM") and first and last moment.
 */
public class YearsInfo implements Serializable {

    /**
     * All fields are serializable; a new field must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    private String years;
    private Date begin;
    private Date end;

    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }

    public Date getBegin() {
        return begin;
    }

    public void setBegin(Date begin) {
        this.begin = begin;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }
}
