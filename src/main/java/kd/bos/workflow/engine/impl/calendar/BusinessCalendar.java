package kd.bos.workflow.engine.impl.calendar;

import java.util.Date;

/**
 * BusinessCalendar holding time information and durations
 */
public interface BusinessCalendar {

    /**
     * Returns the duedate based on the given duration
     */
    public Date resolveDuedate(String duedate, String startDate);
    

    /**
     * Returns the duedate based on the given duration + expression number of times. the
     * <code>maxIterations</code> number is used to work out how many next durations to
     * calculate.
     */
    public Date resolveDuedate(String duedate, int maxIterations);

    /**
     * Returns the duedate based on the given duration + expression number of times. the
     * <code>maxIterations</code> number is used to work out how many next durations to
     * calculate.
     */
    public Date resolveDuedate(String duedate, int maxIterations, String startDate);

    /**
     * Validate the duedate. Return true if the duedate is acceptable.
     */
    public Boolean validateDuedate(String duedate, int maxIterations, Date endDate, Date newEnd);

    /**
     * Parses an end date expression into a Date; the other resolve methods work from a duration
     * instead.
     */
    Date resolveEndDate(String endDateString);




}
