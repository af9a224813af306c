package kd.bos.workflow.engine.impl.calendar;

/**
 * Looks up business calendars by name; callers must handle a null result for unknown names.
 */
public interface BusinessCalendarManager {

    /**
     * returns the business calendar with calendarName, or null if no calendar can be found for the
     * name.
     */
    BusinessCalendar getBusinessCalendar(String calendarName);

}
