/*
 * Read-only clock giving the current time as a Date, as a Calendar (optionally for a time zone),
 * or the current time zone.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public interface ClockReader {

  Date getCurrentTime();

  Calendar getCurrentCalendar();

  Calendar getCurrentCalendar(TimeZone timeZone);

  TimeZone getCurrentTimeZone();

}
