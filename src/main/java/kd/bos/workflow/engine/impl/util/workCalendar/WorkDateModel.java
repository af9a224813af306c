/*
 * Serializable bean describing one calendar day: whether it counts as a work day or a half work
 * day, plus the start and end of its morning and afternoon working spans. Every field is a boxed
 * or reference type with no default, so each reads as null until it is set.
 */
package kd.bos.workflow.engine.impl.util.workCalendar;

import java.io.Serializable;
import java.util.Date;

/**
 * One day of a work calendar: whether it is a (half) work day and its morning and afternoon work hours.
 */
public class WorkDateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date currentDate;
    private Boolean workDay;
    /**
     * Boxed like workDay, so a caller that unboxes it in a condition while it is still unset gets
     * a NullPointerException.
     */
    private Boolean halfWorkDay;
    /**
     * The four Date fields are stored and returned as the same instances, so changing a returned
     * Date also changes this model.
     */
    private Date beginAm;
    private Date endAm;
    private Date beginPm;
    private Date endPm;

    public Date getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    public Boolean getWorkDay() {
        return workDay;
    }

    public void setWorkDay(Boolean workDay) {
        this.workDay = workDay;
    }

    public Boolean isHalfWorkDay() {
        return halfWorkDay;
    }

    public void setHalfWorkDay(Boolean halfWorkDay) {
        this.halfWorkDay = halfWorkDay;
    }

    public Date getBeginAm() {
        return beginAm;
    }

    public void setBeginAm(Date beginAm) {
        this.beginAm = beginAm;
    }

    public Date getEndAm() {
        return endAm;
    }

    public void setEndAm(Date endAm) {
        this.endAm = endAm;
    }

    public Date getBeginPm() {
        return beginPm;
    }

    public void setBeginPm(Date beginPm) {
        this.beginPm = beginPm;
    }

    public Date getEndPm() {
        return endPm;
    }

    public void setEndPm(Date endPm) {
        this.endPm = endPm;
    }
}
