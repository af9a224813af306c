/*
 * Gives the engine its current time: the system clock until a Date or Calendar is fixed, then that
 * instant until reset or a null Date clears it.
 */
package kd.bos.workflow.engine.impl.cfg;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.workflow.engine.runtime.Clock;

/**
 * 引擎时钟：未设定时间时取 JVM 当前时间；设定后固定为设定值，reset 后恢复。
 */
public class DefaultClockImpl implements Clock {

	protected volatile Calendar currentTime;

	@Override
	public void setCurrentTime(Date currentTime) {
		Calendar time = null;
		if (currentTime != null) {
			time = Calendar.getInstance();
			time.setTime(currentTime);
		}
		setCurrentCalendar(time);
	}

	@Override
	public void setCurrentCalendar(Calendar currentTime) {
		// Stores the caller's own Calendar, not a copy, so later changes the caller makes to it
		// move this clock too.
		this.currentTime = currentTime;
	}

	@Override
	public void reset() {
		currentTime = null;
	}

	@Override
	public Date getCurrentTime() {
		return currentTime == null ? new Date() : currentTime.getTime();
	}

	@Override
	public Calendar getCurrentCalendar() {
		// Returns a clone so callers cannot shift the fixed time by changing the result.
		return currentTime == null ? Calendar.getInstance() : (Calendar) currentTime.clone();
	}

	@Override
	public Calendar getCurrentCalendar(TimeZone timeZone) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(getCurrentTime());
		return calendar;
	}

	@Override
	public TimeZone getCurrentTimeZone() {
		return getCurrentCalendar().getTimeZone();
	}

}
