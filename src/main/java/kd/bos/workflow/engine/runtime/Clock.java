/*
 * Writable clock that can set the current time or calendar, or reset.
 */
package kd.bos.workflow.engine.runtime;

import java.util.Calendar;
import java.util.Date;

public interface Clock extends ClockReader{

  void setCurrentTime(Date currentTime);

  void setCurrentCalendar(Calendar currentCalendar);

  void reset();

}
