/*
 * Describes one time control: a control type, a whole-number duration, a time unit and the
 * operation to run on expiry. The public constants name the control type values (before, on or
 * after the duration) and the unit values (day, hour, minute). clone copies the id, the number and
 * all four fields, but the ExpireOperation reference is shared with the original rather than
 * cloned.
 */
package kd.bos.workflow.bpmn.model;

/**
 * 时间控制
 */
public class TimeControl extends BaseElement {

	public static final String BEFOREDURATION = "beforeDuration";
	public static final String ONDURATION = "onDuration";
	public static final String AFTERDURATION = "afterDuration";

	public static final String TIMETYPE_DAY = "day";
	public static final String TIMETYPE_HOUR = "hour";
	public static final String TIMETYPE_MINUTE = "minute";

	private static final long serialVersionUID = 6648148339670561743L;

	private String controlType;

	private int duration;

	private String timeType;

	private ExpireOperation operation;

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public ExpireOperation getOperation() {
		return operation;
	}

	public void setOperation(ExpireOperation operation) {
		this.operation = operation;
	}

	public String getTimeType() {
		return timeType;
	}

	public void setTimeType(String timeType) {
		this.timeType = timeType;
	}

	@Override
	public BaseElement clone() {
		TimeControl model = new TimeControl();
		model.setId(this.id);
		model.setNumber(this.number);
		model.setControlType(this.controlType);
		model.setDuration(this.duration);
		model.setOperation(this.operation);
		model.setTimeType(this.timeType);
		return model;
	}
}
