/*
 * Keeps a timer's settings as unparsed strings: a date, a duration, a cycle, optional start and
 * end dates, and a calendar name. No field is checked or converted here, and nothing here decides
 * which of timeDate, timeDuration and timeCycle applies when several are set. clone creates a new
 * instance, and setValues copies all six strings after the superclass part.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 定时事件定义：按日期、间隔或周期（各为表达式文本）触发，可限定开始、结束日期
 */
public class TimerEventDefinition extends EventDefinition {

	protected String timeDate;
	protected String timeDuration;
	protected String timeCycle;
	protected String startDate;
	protected String endDate;
	/**
	 * Null unless set; it is copied with the other fields in setValues.
	 */
	protected String calendarName;

	public String getTimeDate() {
		return timeDate;
	}

	public void setTimeDate(String timeDate) {
		this.timeDate = timeDate;
	}

	public String getTimeDuration() {
		return timeDuration;
	}

	public void setTimeDuration(String timeDuration) {
		this.timeDuration = timeDuration;
	}

	public String getTimeCycle() {
		return timeCycle;
	}

	public void setTimeCycle(String timeCycle) {
		this.timeCycle = timeCycle;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public TimerEventDefinition clone() {
		TimerEventDefinition clone = new TimerEventDefinition();
		clone.setValues(this);
		return clone;
	}

	public void setValues(TimerEventDefinition otherElement) {
		super.setValues(otherElement);
		setTimeDate(otherElement.getTimeDate());
		setTimeDuration(otherElement.getTimeDuration());
		setTimeCycle(otherElement.getTimeCycle());
		setStartDate(otherElement.getStartDate());
		setEndDate(otherElement.getEndDate());
		setCalendarName(otherElement.getCalendarName());
	}
}
